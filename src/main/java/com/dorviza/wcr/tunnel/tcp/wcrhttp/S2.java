/*
 * Derives the http tunnel's credentials from a user name, a password hash and a server challenge.
 * The password is reduced to a Base64 string of its MD5 digest. Both computeAnswer and computeKey
 * decode that string back to the 16 digest bytes. The answer is an HMAC-SHA256 over the user name
 * followed by the challenge. The session key is a SHA-256 over user name, digest, challenge and
 * answer. Both ends must feed the same values in the same order to agree.
 */
package com.dorviza.wcr.tunnel.tcp.wcrhttp;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * Challenge/answer authentication of the http tunnel and the session key it yields.
 *
 */
final class S2 {
  static String passwordMD5Base64Str(final String password) {
    try {
      return Base64.getEncoder().encodeToString(
        MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8)));
    } catch (final GeneralSecurityException e) {
      // Every Java platform must provide MD5, so a missing algorithm is treated as an
      // unrecoverable unchecked error.
      throw new IllegalStateException(e);
    }
  }

  /** HmacSHA256, keyed by the password hash, over user name + challenge */
  static byte[] computeAnswer(final String username, final String passMD5Base64, final byte[] challenge) {
    try {
      final Mac mac = Mac.getInstance("HmacSHA256");
      // The 16 decoded digest bytes serve as the HMAC key, so the password never enters the MAC
      // directly.
      mac.init(new SecretKeySpec(Base64.getDecoder().decode(passMD5Base64), "HmacSHA256"));
      mac.update(username.getBytes(StandardCharsets.UTF_8));
      // The user name and challenge are fed in that order, giving a 32-byte answer.
      return mac.doFinal(challenge);
    } catch (final GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /** AES key: SHA-256 of user name + password hash + challenge + answer */
  static Key computeKey(final String username, final String passMD5Base64, final byte[] challenge, final byte[] answer) {
    try {
      final MessageDigest sha = MessageDigest.getInstance("SHA-256");
      sha.update(username.getBytes(StandardCharsets.UTF_8));
      sha.update(Base64.getDecoder().decode(passMD5Base64));
      sha.update(challenge);
      // The 32-byte digest becomes an AES-256 key. Changing any of the four inputs, or their
      // order, changes the key.
      return new SecretKeySpec(sha.digest(answer), "AES");
    } catch (final GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private S2() {
  }
}
