/*
 * Fills byte arrays with random data from SecureRandom instances held by the Pool superclass. The
 * factory here creates a new SecureRandom, accepts every instance on validation and does nothing
 * on release.
 */
package zalratro.utils;

import biz.zalratro.docstore.token.key.RandomGenerator;

import java.security.SecureRandom;

/**
 * Генератор, использующий SecureRandom
 */
public class SecureRandomGenerator
        extends Pool<SecureRandom>
        implements RandomGenerator
{

  public SecureRandomGenerator()
  {
    super(new Pool.Factory<SecureRandom>()
    {
      @Override
      public SecureRandom createInstance()
      {
        return new SecureRandom();
      }

      @Override
      public boolean validate(SecureRandom t)
      {
        return true;
      }

      @Override
      public void release(SecureRandom t)
      {
      }
    });
  }

  @Override
  public void fill(byte[] bytes)
  {
    // unlock runs in finally, so the instance is handed back even if nextBytes throws.
    SecureRandom t = lock();
    try {
      t.nextBytes(bytes);
    } finally {
      unlock(t);
    }
  }
}
