package com.dranotia.provision

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import java.nio.ByteBuffer
import kotlin.math.min

/**
 * Минимальный CameraX ImageAnalysis-feeder для ZXing.
 * Ищет только QR-коды; вызывает onDecoded ровно один раз
 * на первый успешный декод, затем сразу закрывает последующие кадры.
 */
class ZxingAnalyzer(
    private val onDecoded: (String) -> Unit
) : ImageAnalysis.Analyzer {

    private val reader = MultiFormatReader().apply {
        setHints(
            mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)
            )
        )
    }

    /**
     * Volatile so that a frame analyzed on another thread sees the flag once the first decode sets
     * it.
     */
    @Volatile private var done = false

    override fun analyze(image: ImageProxy) {
        if (done) {
            // Every frame must be closed, even a skipped one. CameraX sends no new frame to the
            // analyzer until the current one is closed.
            image.close()
            return
        }
        try {
            val plane = image.planes[0]
            val width = image.width
            val height = image.height
            val bytes = extractLuminance(
                plane.buffer, plane.rowStride, width, height
            )
            val source = PlanarYUVLuminanceSource(
                bytes, width, height, 0, 0, width, height, false
            )
            val binary = BinaryBitmap(HybridBinarizer(source))
            var result: Result? = null
            try {
                result = reader.decodeWithState(binary)
            } catch (_: Exception) {
                // NotFound на кадре без QR — ожидаемо
            }
            // The flag is checked again here, so onDecoded runs at most once even if the flag was
            // set while this frame was decoding.
            if (result != null && !done) {
                done = true
                onDecoded(result.text)
            }
        } catch (_: Exception) {
            // Проглатываем ошибки, анализ кадра best-effort
        } finally {
            // Clears the reader's state between frames. The QR-only hints set at construction stay
            // in force for decodeWithState.
            reader.reset()
            image.close()
        }
    }

    /**
     * Копирует Y-плейн в Y8-байты для ZXing.
     * Обрабатывает rowStride, который может быть больше ширины;
     * pixelStride не учитывается.
     */
    private fun extractLuminance(
        buffer: ByteBuffer,
        rowStride: Int,
        w: Int,
        h: Int
    ): ByteArray {
        val out = ByteArray(w * h)
        // A tightly packed plane is copied in one bulk read, e.g. 640x480 gives 307200 bytes.
        if (rowStride == w) {
            buffer.get(out, 0, w * h)
            return out
        }
        // Построчное копирование, чтобы пропустить выравнивающий паддинг
        val row = ByteArray(rowStride)
        for (y in 0 until h) {
            buffer.position(y * rowStride)
            // The last row may end before a full rowStride, so only the remaining bytes are read.
            // Only the first w bytes of each row are kept. With w=640 and rowStride=704, 64
            // padding bytes per row are dropped.
            val toRead = min(rowStride, buffer.remaining())
            buffer.get(row, 0, toRead)
            System.arraycopy(row, 0, out, y * w, w)
        }
        return out
    }
}
