package com.example.core.crypto

import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Утилита для расшифровки и нормализации ссылок на потоки.
 * Зашифрованные ссылки приходят в формате aes::<base64 OpenSSL Salted__>.
 */
object StreamUrlResolver {
    private const val PREFIX = "aes::"
    private const val DEFAULT_PASSWORD = "PASSWORD_PLACEHOLDER"

    /**
     * Never throws. Blank input gives "", a failed aes:: decryption gives "", and any other
     * unrecognised text comes back trimmed.
     */
    fun resolve(rawUrl: String?, password: String = DEFAULT_PASSWORD): String {
        if (rawUrl.isNullOrBlank()) return ""

        var url = rawUrl.trim()

        // 1. Если ссылка начинается с http/https — это готовая прямая ссылка
        if (url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)) {
            return url
        }

        // 2. Попробуем распарсить как Base64-ссылку без префикса
        if (!url.startsWith(PREFIX)) {
            // Text that is valid Base64 but does not decode to an http(s) URL falls through and is
            // returned unchanged at the end.
            try {
                val decoded = Base64.decode(url, Base64.DEFAULT)
                val decodedStr = String(decoded, StandardCharsets.UTF_8).trim()
                if (decodedStr.startsWith("http://", ignoreCase = true) || decodedStr.startsWith("https://", ignoreCase = true)) {
                    return decodedStr
                }
            } catch (e: Exception) {
                // Не Base64, продолжаем
            }
        }

        // 3. Если с префиксом aes::
        if (url.startsWith(PREFIX)) {
            val payload = url.substring(PREFIX.length).trim()
            return try {
                decryptOpenSslAes(payload, password)
            } catch (e: Exception) {
                // При любой ошибке расшифровки возвращаем пустую строку
                ""
            }
        }

        // 4. Fallback - вернуть как есть (может быть обычная строка)
        return url
    }

    /**
     * Расшифровка формата OpenSSL: 
     * Формат: "Salted__" (8 байт) + salt (8 байт) + AES/CBC/PKCS7
     * Используем EVP_BytesToKey (MD5, 1 итерация) из пароля и соли
     */
    fun decryptOpenSslAes(base64Payload: String, password: String): String {
        val data = Base64.decode(base64Payload, Base64.DEFAULT)

        // 16 bytes is the 8-byte "Salted__" marker plus the 8-byte salt. Anything shorter cannot
        // hold the header.
        if (data.size < 16) {
            throw IllegalArgumentException("Payload too short")
        }

        // Проверяем магическую метку Salted__
        val magic = String(data.copyOfRange(0, 8), StandardCharsets.US_ASCII)
        if (magic != "Salted__") {
            throw IllegalArgumentException("Invalid OpenSSL header: $magic")
        }

        val salt = data.copyOfRange(8, 16)
        val ciphertextOnly = data.copyOfRange(16, data.size)

        // A 32-byte key selects AES-256. The 16-byte IV matches the AES block size.
        val (key, iv) = evpBytesToKey(password.toByteArray(StandardCharsets.UTF_8), salt, 32, 16)

        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val keySpec = SecretKeySpec(key, "AES")
        val ivSpec = IvParameterSpec(iv)
        
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
        // A wrong password usually surfaces here as a padding exception.
        val decryptedBytes = cipher.doFinal(ciphertextOnly)

        val decryptedUrl = String(decryptedBytes, StandardCharsets.UTF_8).trim()
        
        // Дополнительная валидация результата
        if (!decryptedUrl.startsWith("http://", ignoreCase = true) && !decryptedUrl.startsWith("https://", ignoreCase = true) && !decryptedUrl.startsWith("//")) {
            throw IllegalStateException("Decrypted output does not look like a valid URL: $decryptedUrl")
        }

        return decryptedUrl
    }

    /**
     * Генерация ключа и IV из пароля и соли по MD5 (1 итерация).
     */
    private fun evpBytesToKey(password: ByteArray, salt: ByteArray, keyLen: Int, ivLen: Int): Pair<ByteArray, ByteArray> {
        val totalLen = keyLen + ivLen
        val md5 = MessageDigest.getInstance("MD5")
        
        var derivedBytes = ByteArray(0)
        var block = ByteArray(0)

        // Each MD5 round adds 16 bytes, so 32 + 16 = 48 needs three rounds: D1 = MD5(pw+salt), D2
        // = MD5(D1+pw+salt), D3 = MD5(D2+pw+salt). The key is D1+D2 and the IV is D3.
        while (derivedBytes.size < totalLen) {
            md5.reset()
            if (block.isNotEmpty()) {
                md5.update(block)
            }
            md5.update(password)
            md5.update(salt)
            
            block = md5.digest()
            derivedBytes += block
        }

        val key = derivedBytes.copyOfRange(0, keyLen)
        val iv = derivedBytes.copyOfRange(keyLen, totalLen)
        
        return Pair(key, iv)
    }
}
