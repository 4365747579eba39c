/*
 * Stand-in for the registry's sign-in portal (portal.example/auth), which issues the app a QR
 * package after the user signs in there. It builds that package for a token and an expiry in the
 * format chzTokenFromQr reads (AES-256-GCM over {token, expireDate}, by default with the key the
 * app's setting gives, ChzQrKey) and renders it as a QR image (ZXing's QRCodeWriter) to a PNG file,
 * e.g. for the camera stand-in's scene.
 */
package chzportal

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import java.security.SecureRandom
import java.time.OffsetDateTime
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import ru.welronia.markscanner.ChzQrKey

object SignInPortal {
    /** The package text for [token] valid until [expireDate], encrypted with [key]. */
    fun authPackage(token: String, expireDate: OffsetDateTime, key: ByteArray = ChzQrKey.bytes()): String {
        val iv = ByteArray(12).also(SecureRandom()::nextBytes)
        val data = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            doFinal("""{"token":"$token","expireDate":"$expireDate"}""".toByteArray())
        }
        val base64 = Base64.getUrlEncoder().withoutPadding()
        return """{"type":"DMXSCAN_AUTH","version":2,"iv":"${base64.encodeToString(iv)}",""" +
            """"data":"${base64.encodeToString(data)}"}"""
    }

    /** The package's QR, black on white, as a PNG file. */
    fun authQr(token: String, expireDate: OffsetDateTime): File {
        val matrix = QRCodeWriter().encode(authPackage(token, expireDate), BarcodeFormat.QR_CODE, 600, 600)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
        }
        return File.createTempFile("auth-qr", ".png").apply {
            deleteOnExit()
            ImageIO.write(image, "png", this)
        }
    }
}
