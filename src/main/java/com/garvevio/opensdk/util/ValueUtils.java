package com.garvevio.opensdk.util;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.Map;

public class ValueUtils {
    /**
     * Removes the PEM header and footer and decodes the rest as X.509 key bytes. Each listed
     * failure is rethrown as a plain Exception that wraps the cause.
     */
    public static RSAPublicKey parsePublicKey(String mPublicKey) throws Exception {
        mPublicKey = mPublicKey.replace("-----BEGIN PUBLIC KEY-----", "");
        mPublicKey = mPublicKey.replace("-----END PUBLIC KEY-----", "");

        try {
            byte[] keyBytes = Base64.decode(mPublicKey, Base64.DEFAULT);
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        } catch (NoSuchAlgorithmException e) {
            throw new Exception(e);
        } catch (InvalidKeySpecException e) {
            throw new Exception(e);
        } catch (NullPointerException e) {
            throw new Exception(e);
        }
    }

    /**
     * For example, "yes" gives false, 'y' gives true, 2.5 gives true, -1 gives false and "" gives
     * false. A Character is checked as text first, so '1' is true through the string comparison.
     */
    public static boolean toBoolean(Object obj) {
        if (isEmptyValue(obj)) return false;

        if (isBoolean(obj)) return (boolean) obj;

        if (isCharacter(obj) || isString(obj)) {
            String str = obj.toString().toUpperCase();
            return "Y".equals(str) || "TRUE".equals(str) || "1".equals(str);
        }

        // Numbers are true only when positive, so 0 gives false.
        return isNumber(obj) && toDouble(obj) > 0;
    }

    /**
     * Decodes signStr from Base64 and checks the UTF-8 bytes of content against it. result stays
     * false on any caught error, such as a null key or malformed Base64.
     */
    public static boolean verifySignature(String content, String signStr) {
        boolean result = false;
        try {
            byte[] decodeBytes = Base64.decode(signStr.getBytes(), Base64.DEFAULT);
            Logger.debug("sign method: " + SdkState.getApiClient().getSignAlgorithm());
            Signature signature = Signature.getInstance(SdkState.getApiClient().getSignAlgorithm());
            signature.initVerify(SdkState.getPublicKey());
            signature.update(content.getBytes("UTF-8"));
            result = signature.verify(decodeBytes);
            Logger.debug("验签结果：" + result);
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Logger.error("无此算法");
        } catch (NullPointerException e) {
            e.printStackTrace();
            Logger.error("公钥数据为空");
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            Logger.error("解密公钥非法,请检查");
        } catch (Exception e) {
            Logger.error("验签异常：" + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Booleans become 1 or 0 and a Character becomes its code value, so 'A' gives 65.0. Numbers
     * are parsed from their text, text that cannot be parsed gives 0, and any other type gives 0.
     */
    public static Double toDouble(Object obj) {
        if (obj == null) return 0d;

        double value = 0d;

        if (isBoolean(obj)) {
            value = (boolean) obj ? 1d : 0d;
        } else if (isCharacter(obj)) {
            value = (char) obj;
        } else if (isNumber(obj)) {
            value = Double.parseDouble(obj.toString());
        } else if (isString(obj)) {
            String str = obj.toString();
            try {
                value = Double.parseDouble(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return value;
    }

    /**
     * Blank strings and empty collections, maps or arrays give "". Non-blank strings pass through
     * untrimmed, so " a " stays " a ".
     */
    public static String toStr(Object obj) {
        if (isEmptyValue(obj)) return "";

        if (isString(obj)) return obj.toString();

        if (isBoolean(obj)) return toBoolean(obj) ? "true" : "false";

        return String.valueOf(obj);
    }

    public static boolean isBoolean(Object target) {
        return target instanceof Boolean;
    }

    public static boolean isByte(Object target) {
        return target instanceof Byte;
    }

    public static boolean isCharacter(Object target) {
        return target instanceof Character;
    }

    public static boolean isDouble(Object target) {
        return target instanceof Double;
    }

    /**
     * Text counts as empty when blank after trimming, so " " is empty. An Object[] is empty when
     * every element is empty, checked recursively, so {null, ""} is empty. Numbers, including
     * zero, and primitive arrays such as int[] are never empty.
     */
    public static boolean isEmptyValue(Object target) {
        if (target == null) return true;
        if (isString(target) || isCharacter(target))
            return (target + "").trim().length() == 0;

        if (target instanceof CharSequence)
            return ("" + target).trim().length() == 0;

        if (target instanceof Collection)
            return ((Collection<?>) target).isEmpty();

        if (target instanceof Map)
            return ((Map<?, ?>) target).isEmpty();

        if (target instanceof Object[]) {
            Object[] objects = (Object[]) target;

            if (objects.length == 0) return true;

            int emptyCount = 0;
            for (int i = 0; i < objects.length; i++) {
                if (isEmptyValue(objects[i])) emptyCount++;
            }
            return emptyCount == objects.length;
        }
        return false;
    }

    public static boolean isFloat(Object target) {
        return target instanceof Float;
    }

    public static boolean isInteger(Object target) {
        return target instanceof Integer;
    }

    public static boolean isLong(Object target) {
        return target instanceof Long;
    }

    public static boolean isNotEmptyValue(Object target) {
        return !ValueUtils.isEmptyValue(target);
    }

    public static boolean isNumber(Object target) {
        return isInteger(target) || isShort(target)
                || isLong(target) || isFloat(target)
                || isDouble(target) || isByte(target)
                || isCharacter(target);
    }

    public static boolean isShort(Object target) {
        return target instanceof Short;
    }

    /**
     * Only these three types count here. Other CharSequence types reach the separate CharSequence
     * branch in isEmptyValue.
     */
    public static boolean isString(Object target) {
        return target instanceof String || target instanceof StringBuffer ||
                target instanceof StringBuilder;
    }
}
