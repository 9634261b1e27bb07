package com.lannevel.adx.sdk.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The envelope of the ADX server protocol: AES/CBC/PKCS5Padding, Base64 text. The key (16, 24 or
 * 32 characters) and the IV (16 characters) are a setting shared with the server: the system
 * properties "adx.aes.key" and "adx.aes.iv", or else the host app's manifest meta-data
 * "adx_aes_key" and "adx_aes_iv".
 */
public final class AesParser {

    public static final String KEY_PROPERTY = "adx.aes.key";
    public static final String IV_PROPERTY = "adx.aes.iv";
    public static final String KEY_META_DATA = "adx_aes_key";
    public static final String IV_META_DATA = "adx_aes_iv";

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private AesParser() {
    }

    /** The Base64 cipher text of text, or "" when no key is set or encryption fails. */
    public static String encrypt(String text) {
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            BLogger.e("UAD_LOG", "AesParser encrypt error:%s", e.getMessage());
            return "";
        }
    }

    /** The plain text of a Base64 cipher text; throws when it cannot be decrypted. */
    public static String decrypt(String text) throws Exception {
        byte[] out = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP));
        return new String(out, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws Exception {
        String key = setting(KEY_PROPERTY, KEY_META_DATA);
        String iv = setting(IV_PROPERTY, IV_META_DATA);
        if (key == null || iv == null) {
            throw new IllegalStateException("AES key/iv not set");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }

    private static String setting(String property, String metaDataName) {
        String value = System.getProperty(property);
        if (value != null && !value.isEmpty()) {
            return value;
        }
        AdTool tool = AdTool.getAdTool();
        Context context = tool == null ? null : tool.getContext();
        if (context == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData == null ? null : metaData.getString(metaDataName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
