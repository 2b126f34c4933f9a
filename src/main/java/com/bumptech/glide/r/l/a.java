package com.bumptech.glide.r.l;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds pools that create new instances through a {@link d_2} when empty and reset instances
 * through a {@link g_2} before they go back into the pool.
 */
public final class a {

  /**
   * Caps how many released instances the pools from e() keep; once that many are held, further
   * releases are not stored.
   */
  private static final int DEFAULT_POOL_SIZE = 20;

  /**
   * Shared no-op resetter for pools of f_2 objects, which are only re-flagged on release and need
   * no other reset.
   */
  private static final g_2<Object> a = new g_2<Object>() {
    @Override
    public void a(Object object) {
      // Do nothing.
    }
  };

  /**
   * Creates new instances for a pool.
   *
   * @param <T> The type to be stored in the pool.
   */
  public interface d_2<T> {

    /**
     * Return a new instance of the implementing class.
     */
    T a();
  }

  /**
   * Resets an instance before it is put back into its pool.
   *
   * @param <T> The type to be stored in the pool.
   */
  public interface g_2<T> {
    /**
     * Reset the data in the given object so it can be reused.
     */
    void a(T object);
  }

  /**
   * Implemented by pooled objects whose state holder is flagged on release and cleared on acquire.
   */
  public interface f_2 {
    /**
     * The holder that b() flags false on acquire and a(T) flags true on release.
     */
    c_2 c();
  }

  /**
   * Returns a new pool of the given size backed by {@link Pools.SimplePool}.
   */
  public static <T extends f_2> Pools.Pool<T> d(int size, d_2<T> factory) {
    // The pool keeps at most size released instances; the factory supplies the rest.
    return a(new Pools.SimplePool<T>(size), factory);
  }

  private static <T extends f_2> Pools.Pool<T> a(Pools.Pool<T> pool, d_2<T> factory) {
    return b(pool, factory, c());
  }

  /**
   * Wraps the given pool so that it creates new objects with the given factory and resets
   * released objects with the given resetter.
   *
   * @param pool    The pool to fill.
   * @param factory The factory to use to create new objects.
   * @param <T>     The type of object that will be pooled.
   */
  private static <T> Pools.Pool<T> b(Pools.Pool<T> pool, d_2<T> factory, g_2<T> resetter) {
    return new e_2<T>(pool, factory, resetter);
  }

  /**
   * The cast is unchecked but holds because the shared resetter ignores its argument, so it fits
   * any T.
   */
  @SuppressWarnings("unchecked")
  private static <T> g_2<T> c() {
    return (g_2<T>) a;
  }

  /**
   * Returns a new {@link List} pool that creates new instances using {@link ArrayList#ArrayList()}
   * if the pool is empty, and calls {@link List#clear()} on returned objects.
   *
   * @param <T> The type of objects List holds.
   */
  public static <T> Pools.Pool<List<T>> e() {
    return f(DEFAULT_POOL_SIZE);
  }

  /**
   * Returns a new {@link List} pool of the given size that creates new instances using
   * {@link ArrayList#ArrayList()} if the pool is empty, and calls {@link List#clear()} on
   * returned objects.
   *
   * @param <T> The type of objects List holds.
   */
  public static <T> Pools.Pool<List<T>> f(int size) {
    // Lists are cleared on release, so a list taken from the pool is always empty whether new or
    // reused.
    return b(new Pools.SimplePool<List<T>>(size),
        new d_2<List<T>>() {
          @Override
          public List<T> a() {
            return new ArrayList<T>();
          }
        },
        new g_2<List<T>>() {
          @Override
          public void a(List<T> object) {
            object.clear();
          }
        });
  }

  /**
   * Wraps a plain pool: acquire never returns null, and f_2 instances are flagged on both acquire
   * and release.
   */
  private static final class e_2<T> implements Pools.Pool<T> {
    private final d_2<T> a;
    private final g_2<T> b;
    private final Pools.Pool<T> c;

    e_2(Pools.Pool<T> pool, d_2<T> factory, g_2<T> resetter) {
      this.c = pool;
      this.a = factory;
      this.b = resetter;
    }

    @Override
    public T acquire() {
      // The wrapped pool yields null when empty, and only then is a new instance built.
      T result = c.acquire();
      if (result == null) {
        result = a.a();
        // Verbose logging shows how often the pool misses; if the factory returns null,
        // result.getClass() throws here.
        if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
          Log.v("FactoryPools", "Created new " + result.getClass());
        }
      }
      // Runs for reused and newly built instances alike, so every handed-out f_2 starts with its
      // flag false.
      if (result instanceof f_2) {
        ((f_2) result).c().b(false);
      }
      return result;
    }

    @Override
    public boolean release(T instance) {
      // The flag is set before the reset and before the wrapped pool decides whether to keep the
      // instance.
      if (instance instanceof f_2) {
        ((f_2) instance).c().b(true);
      }
      b.a(instance);
      // False means the wrapped pool kept nothing; the instance is still flagged and reset, and
      // the caller just drops it.
      return c.release(instance);
    }
  }
}
