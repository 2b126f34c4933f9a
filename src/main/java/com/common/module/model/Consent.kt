/*
 * Gson model of the consent texts: data.account carries the dialog's title, paragraphs, three
 * button labels and the privacy-policy URL, each field nullable and null when absent.
 */
package com.common.module.model

/** The consent server's texts from GET /consent/privacy-policy (Gson model). */
class Consent {
    var data: Data? = null

    class Data {
        var account: Account? = null
    }

    class Account {
        var title: String? = null
        var careData: String? = null
        var askContinueData: String? = null
        var description: String? = null
        var learnMore: String? = null
        var button1: String? = null
        var button2: String? = null
        var button3: String? = null
        var urlPp: String? = null
    }
}
