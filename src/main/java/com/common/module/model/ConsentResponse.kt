package com.common.module.model

/** The consent server's answer to POST consent/policy-button; the app reads none of it. */
class ConsentResponse
