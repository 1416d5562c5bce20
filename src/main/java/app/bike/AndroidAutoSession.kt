/*
 * Runs the head-unit side of an Android Auto link over a local TCP socket. connect opens the
 * socket, exchanges an opening message and completes a TLS 1.2 handshake carried inside framed
 * messages; dispatchLoop then reads and answers messages until an exception ends it. Every
 * incoming frame goes through readMessage and every outgoing frame through writeFrame, while
 * inBuffer, outBuffer and wrapBuffer hold TLS bytes across calls and the secure flag switches
 * outgoing frames to encrypted mode. Video on channel 2 feeds a MediaCodec decoder, audio on
 * channels 4 to 6 feeds per-channel queues read by their own threads, and touches go out through a
 * single-thread executor. connect must finish before dispatchLoop or any send, and shutdown closes
 * the socket and releases the decoder and the queues.
 */
package app.bike

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import app.dashride.util.DashRideUtils
import app.download.LicenseRemote.Companion.logDebug
import app.download.LicenseRemote.Companion.logInfo
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.OutputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLEngineResult
import javax.net.ssl.SSLEngineResult.HandshakeStatus
import javax.net.ssl.TrustManager
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref.IntRef

/**
 * Unidad principal de Android Auto: se conecta al servidor local del teléfono (127.0.0.1:5277),
 * negocia TLS y reproduce el vídeo y el audio que recibe.
 */
class AndroidAutoSession(
    private val context: Context,
    requestedWidth: Int,
    requestedHeight: Int,
    private val surface: Surface?,
    private val wideScreen: Boolean
) {
    /**
     * Height of an 800-unit-wide frame with the requested aspect ratio, clamped to 240..480 and
     * rounded down to even. A 1366x768 request gives 768*800/1366 = 449, which becomes 448; an
     * 800x600 request gives 600, which is clamped to 480. A requestedWidth of zero throws
     * ArithmeticException.
     */
    @JvmField val width = (requestedHeight * 800 / requestedWidth).coerceIn(240, 480) / 2 * 2

    /**
     * Size of the decoded picture, taken from DashRideUtils.captureSize for the chosen layout. It
     * sizes the decoder, the advertised picture size and the touch clamp in sendTouch.
     */
    private val screenWidth = DashRideUtils.captureSize(wideScreen).first

    private val screenHeight = DashRideUtils.captureSize(wideScreen).second

    /**
     * Factor from the 800-wide coordinate space used by width, sendTouch and swipe to screen
     * pixels. For example, it is 1.6 when screenWidth is 1280.
     */
    private val scale = screenWidth.toFloat() / 800

    /**
     * Sent as field 5 of the display entry in the service description.
     */
    private val density = if (wideScreen) 224 else 140

    /**
     * width converted to screen pixels and rounded down to even: with scale 1.6 and width 448,
     * 716.8 becomes 716. It also bounds touch y in sendTouch.
     */
    private val scaledHeight = (width * scale).toInt() / 2 * 2

    /**
     * Screen rows left below the scaled picture, advertised as field 4 of the display entry. With
     * screenHeight 720 and scaledHeight 716 it is 4.
     */
    private val marginY = screenHeight - scaledHeight

    /**
     * Set by connect; any read or send before connect throws UninitializedPropertyAccessException.
     */
    private lateinit var sock: Socket

    private lateinit var input: DataInputStream

    private lateinit var output: OutputStream

    /**
     * Created in connect. The handshake, readMessage decryption and encrypt all use this one
     * engine, so TLS record order follows the order of those calls.
     */
    private lateinit var engine: SSLEngine

    /**
     * Guards frame writes and encryption, so frames from different threads never interleave on the
     * socket and encrypted records are written in the order the engine produced them.
     */
    private val lock = Any()

    /**
     * Ciphertext not yet unwrapped, kept in write mode between calls, with position marking the
     * end of the buffered bytes. Each use flips it, unwraps and then compacts it, so a partial TLS
     * record stays for the next frame.
     */
    private val inBuffer = ByteBuffer.allocate(262144)

    /**
     * Scratch space for the plaintext of one unwrap call; it is cleared before each call.
     */
    private val outBuffer = ByteBuffer.allocate(262144)

    /**
     * Scratch space for one wrap call, shared by the handshake and encrypt, so encrypt must run
     * under lock as sendChannelMessage does.
     */
    private val wrapBuffer = ByteBuffer.allocate(131072)

    /**
     * Field 1 of message 32769, stored per audio channel and echoed as field 1 of each 32772
     * acknowledgement; a channel with no stored value is acknowledged with 0.
     */
    private val channelMaxValues = HashMap<Int, Int>()

    /**
     * AudioTrack instances keyed by Int; describeAudio formats each entry to report where sound
     * plays.
     */
    val volumeLevels = ConcurrentHashMap<Int, AudioTrack>()

    /**
     * Per-channel buffer for a message split over several frames; only readMessage uses it.
     */
    private val partialMessages = HashMap<Int, ByteArrayOutputStream>()

    /**
     * Single worker thread, so touch events go out in the order sendTouch queued them.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * One queue per audio channel (4, 5 or 6), created by dispatchLoop on the channel's first data
     * message and handed to the AudioStreamTask thread started with it. The queue receives
     * payloads, emptyPayload on message 32770 and sentinel on shutdown.
     */
    internal val channelQueues = ConcurrentHashMap<Int, LinkedBlockingQueue<ByteArray?>>()

    val touchCounters = ConcurrentHashMap<Int, Int>()

    /**
     * Running total of audio payload bytes received per channel, not counting the 8 bytes stripped
     * from id 0 messages.
     */
    val byteCounts = ConcurrentHashMap<Int, Long>()

    /**
     * Created once, on channel 2 message 32769, together with a CodecDrainTask thread.
     * dispatchLoop feeds it, and shutdown stops it and sets it to null.
     */
    internal var decoder: MediaCodec? = null

    /**
     * Field 1 of the last channel 2 message 32769, echoed as field 1 in every video
     * acknowledgement.
     */
    private var channelSetting = 0

    /**
     * Gate for requestFocus and sendTouch; shutdown clears it first, so no new sends start.
     */
    @Volatile var running = false

    /**
     * False until the handshake ends. While it is false, sendChannelMessage writes plain frames
     * without flag 8, and requestFocus and sendTouch do nothing.
     */
    private var secure = false

    @Volatile var stopping = false

    /**
     * Starts SessionWriteTask on a new thread with the stream id, but only after the handshake and
     * while running; otherwise the request is dropped.
     */
    fun requestFocus(streamId: Int) {
        if (running && secure) {
            thread(block = SessionWriteTask(this, streamId, 0))
        }
    }

    /**
     * Builds a one-line Spanish status report from per-channel formatters, the AudioTrack entries,
     * matching output devices and the volume of stream 3. The device and volume lookups run in
     * runCatching, so a failure there shows "?" instead of ending the report.
     */
    fun describeAudio(): String {
        val audioChannels = listOf(4, 5, 6)
        // Formats channels 4, 5 and 6 with AudioUnderrunFormatter mode 1 for the "recibido"
        // section; the same channels are formatted again with mode 0 for the underrun section.
        val receivedText = audioChannels.joinToString(
            ", ",
            transform = AudioUnderrunFormatter(this, 1) as (Int) -> CharSequence
        )
        val deviceChain = volumeLevels.entries.joinToString(
            ", ",
            transform = AudioRouteFormatter(1, 8) as (MutableMap.MutableEntry<Int, AudioTrack>) -> CharSequence
        )
        val audioManager = context.getSystemService(AudioManager::class.java)!!
        val routeResult = runCatching {
            // Keeps only outputs of types 8, 7, 26 and 27. Their joined labels fill the Bluetooth
            // section, and an empty result prints "ninguno".
            val outputs = audioManager.getDevices(2).filter {
                it.type == 8 || it.type == 7 || it.type == 26 || it.type == 27
            }
            outputs.joinToString(", ", transform = AudioRouteFormatter.deviceLabel as (AudioDeviceInfo) -> CharSequence)
        }
        val routeText: String = routeResult.getOrDefault("?")
        val volumeResult = runCatching {
            // Current level and maximum of stream 3, shown as "level/max", for example "7/15".
            val level = audioManager.getStreamVolume(3)
            val maximum = audioManager.getStreamMaxVolume(3)
            "$level/$maximum"
        }
        val volumeText: String = volumeResult.getOrDefault("?")
        val underrunText = audioChannels.joinToString(
            ", ",
            transform = AudioUnderrunFormatter(this, 0) as (Int) -> CharSequence
        )
        // With no AudioTrack entries, the report falls back to lastAudioRoute, and to "nada
        // todavía" when that is blank too.
        val deviceText = if (deviceChain.isBlank()) {
            lastAudioRoute.ifBlank { "nada todavía" }
        } else {
            deviceChain
        }
        val bluetoothText = if (routeText.isBlank()) "ninguno" else routeText
        return "Audio de Android Auto: recibido $receivedText; se quedó sin sonido: " +
            "$underrunText; suena por: $deviceText; Bluetooth: $bluetoothText; " +
            "volumen música $volumeText"
    }

    /**
     * Blocks the calling thread for the TCP connect (up to 3 s), the opening reply (up to 5 s) and
     * the handshake. Any failure throws and leaves secure false, so dispatchLoop must only run
     * after this returns.
     */
    fun connect(certIndex: Int) {
        AudioRouteFormatter.autoStatus.invoke("Conectando con Android Auto…")
        try {
            val plain = Socket()
            plain.tcpNoDelay = true
            // Only ConnectException is turned into the user-facing message; a 3000 ms timeout or
            // any other socket error propagates unchanged.
            plain.connect(InetSocketAddress("127.0.0.1", 5277), 3000)
            sock = plain
        } catch (e: ConnectException) {
            throw IOException("El servidor de Android Auto está apagado. Abre Android Auto, toca los tres puntos ⋮ y elige «Iniciar servidor unidad principal».")
        }
        input = DataInputStream(sock.getInputStream().buffered(65536))
        output = sock.getOutputStream()
        // Opening message, sent in plain text before TLS. Flags 3 mark a single complete frame,
        // the first two bytes are message id 1, and the rest is its payload.
        writeFrame(0, 3, byteArrayOf(0, 1, 0, 1, 0, 1))
        // Waits at most 5 s for the reply; the timeout is lifted again once the handshake is done.
        sock.soTimeout = 5000
        val versionMessage = try {
            readMessage()
        } catch (e: SocketTimeoutException) {
            null
        }
        if (versionMessage == null) {
            throw IllegalStateException("Android Auto no respondió. Detén y vuelve a iniciar el servidor de Android Auto (⋮ → Detener / Iniciar servidor unidad principal).")
        }
        val versionPayload = versionMessage.second
        // Logs at most the first 8 bytes of the reply, in hex.
        logInfo("AndroidAuto", "versión ${versionPayload.copyOfRange(0, minOf(8, versionPayload.size)).joinToString(transform = AudioRouteFormatter.hexByte as (Byte) -> CharSequence)}")
        // Out-of-range indexes are clamped, so -1 picks the first name and 5 picks the last.
        val certificateFile = CERT_NAMES[certIndex.coerceIn(0, CERT_NAMES.lastIndex)]
        val assetDir = context.assets
        // The certificate and the PKCS#8 RSA key come from assets aa/<name>.crt and aa/<name>.pk8.
        // They are placed in an in-memory key store under alias "hu" with an empty password, so
        // the engine can present them as its client certificate.
        val certificate = assetDir.open("aa/$certificateFile.crt").use { stream ->
            CertificateFactory.getInstance("X.509").generateCertificate(stream) as X509Certificate
        }
        val privateKey = assetDir.open("aa/$certificateFile.pk8").use { stream ->
            val factory = KeyFactory.getInstance("RSA")
            val keyBytes = stream.readBytes()
            factory.generatePrivate(PKCS8EncodedKeySpec(keyBytes))
        }
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        keyStore.load(null)
        keyStore.setKeyEntry("hu", privateKey, CharArray(0), arrayOf(certificate))
        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagerFactory.init(keyStore, CharArray(0))
        val trustManager = TrustAllManager()
        val tls = SSLContext.getInstance("TLSv1.2")
        tls.init(keyManagerFactory.keyManagers, arrayOf<TrustManager>(trustManager), null)
        val sslEngine = tls.createSSLEngine()
        // In client mode this side sends the first handshake message, which the loop below
        // produces on its first NEED_WRAP.
        sslEngine.useClientMode = true
        sslEngine.beginHandshake()
        engine = sslEngine
        val emptyClientData = ByteBuffer.allocate(0)
        // Drives the handshake by engine status, with handshake bytes travelling inside plain
        // channel 0 frames as message id 3. The loop ends on the first status other than
        // NEED_WRAP, NEED_UNWRAP or NEED_TASK, that is, FINISHED or NOT_HANDSHAKING.
        var handshaking = true
        while (handshaking) {
            when (engine.handshakeStatus) {
                HandshakeStatus.NEED_WRAP -> {
                    wrapBuffer.clear()
                    // Wrapping an empty buffer yields only handshake records; an empty result is
                    // not sent.
                    engine.wrap(emptyClientData, wrapBuffer)
                    wrapBuffer.flip()
                    val encoded = ByteArray(wrapBuffer.remaining())
                    wrapBuffer.get(encoded)
                    if (encoded.isNotEmpty()) {
                        writeFrame(0, 3, byteArrayOf(0, 3) + encoded)
                    }
                }
                HandshakeStatus.NEED_UNWRAP -> {
                    // Tries the bytes already buffered first, since one message can hold more than
                    // one TLS record; compact puts inBuffer back into write mode.
                    inBuffer.flip()
                    outBuffer.clear()
                    val progress = engine.unwrap(inBuffer, outBuffer)
                    inBuffer.compact()
                    // More input is needed when a record is incomplete or nothing was consumed.
                    // The next message must have id 3 or the handshake fails, and its bytes after
                    // the 2-byte id are appended. A message shorter than 2 bytes throws
                    // ArrayIndexOutOfBoundsException.
                    if (progress.status == SSLEngineResult.Status.BUFFER_UNDERFLOW || (progress.bytesConsumed() == 0 && progress.handshakeStatus == HandshakeStatus.NEED_UNWRAP)) {
                        val next = readMessage()
                        val next2 = next.second
                        val flag = ((next2[0].toInt() and 255) shl 8) or (next2[1].toInt() and 255)
                        if (flag != 3) {
                            throw IllegalStateException("Mensaje inesperado durante el cifrado: $flag")
                        }
                        inBuffer.put(next2, 2, next2.size - 2)
                    }
                }
                HandshakeStatus.NEED_TASK -> {
                    // Runs the engine's delegated work synchronously on this thread until none is
                    // left.
                    var task = engine.delegatedTask
                    while (task != null) {
                        task.run()
                        task = engine.delegatedTask
                    }
                }
                else -> handshaking = false
            }
        }
        // Message id 4 with field 1 = 0 goes out before secure is set, so it is still sent
        // unencrypted.
        writeFrame(0, 3, byteArrayOf(0, 4) + varintField(1, 0))
        secure = true
        // 0 means reads block without a timeout, which dispatchLoop relies on.
        sock.soTimeout = 0
        AudioRouteFormatter.autoStatus.invoke("Android Auto conectado")
    }

    /**
     * Reads and answers messages forever and returns only by exception. That is EOFException when
     * the stream ends or on control ids 15 and 16, or an IOException once shutdown closes the
     * socket. Each body starts with a big-endian 2-byte id, bodies shorter than that are ignored,
     * and replies are encrypted once secure is set.
     */
    fun dispatchLoop() {
        while (true) {
            val inMsg = readMessage()
            val channel = inMsg.first
            val body = inMsg.second
            if (body.size >= 2) {
                // For example, body bytes 80 01 give id 0x8001 = 32769.
                val messageId = ((body[0].toInt() and 255) shl 8) or (body[1].toInt() and 255)
                var payload: ByteArray = body.copyOfRange(2, body.size)
                val status = AudioRouteFormatter.autoStatus
                if (channel != 0) {
                    // Id 7 on any non-zero channel is answered with id 8 (field 1 = 0) with
                    // control bit 4 set. Channels without a branch below, such as 8, get no other
                    // reply.
                    if (messageId == 7) {
                        sendChannelMessage(true, channel, 8, varintField(1, 0))
                    } else {
                        when (channel) {
                            1 -> {
                                // Answered with 32770 and then two 32771 messages, whose nested
                                // field numbers 13 and 10 match the two services listed for
                                // channel 1 in the service description.
                                if (messageId == 32769) {
                                    sendMessage(channel, 32770, varintField(1, 0))
                                    sendMessage(channel, 32771, lengthDelimited(13, varintField(1, 0)))
                                    sendMessage(channel, 32771, lengthDelimited(10, varintField(1, 0)))
                                }
                            }
                            2 -> {
                                when (messageId) {
                                    0, 1 -> {
                                        // Id 0 carries 8 extra leading bytes that are dropped
                                        // before decoding, while id 1 is used as is. An id 0
                                        // payload shorter than 8 bytes throws.
                                        if (messageId == 0) {
                                            payload = payload.copyOfRange(8, payload.size)
                                        }
                                        val activeDecoder = decoder
                                        if (activeDecoder != null) {
                                            // Waits up to 100 ms for an input buffer. An
                                            // IllegalStateException, as when shutdown has stopped
                                            // the codec, counts as no buffer; with no buffer or no
                                            // decoder the chunk is dropped.
                                            var inputIndex = try {
                                                activeDecoder.dequeueInputBuffer(100000L)
                                            } catch (e: IllegalStateException) {
                                                -1
                                            }
                                            if (inputIndex >= 0) {
                                                val decoderInput = activeDecoder.getInputBuffer(inputIndex)
                                                if (decoderInput != null) {
                                                    decoderInput.clear()
                                                    decoderInput.put(payload)
                                                }
                                                // The presentation time is the arrival time in
                                                // microseconds, not a timestamp taken from the
                                                // stream.
                                                activeDecoder.queueInputBuffer(inputIndex, 0, payload.size, System.nanoTime() / 1000, 0)
                                            }
                                        }
                                        // Every video data message is acknowledged, even when its
                                        // chunk was dropped.
                                        sendMessage(channel, 32772, varintField(1, channelSetting) + varintField(2, 1))
                                    }
                                    32768 -> {
                                        sendMessage(channel, 32771, varintField(1, 2) + varintField(2, 1) + varintField(3, 0))
                                        sendMessage(channel, 32776, varintField(1, 1) + varintField(2, 0))
                                    }
                                    32769 -> {
                                        // Field 1 is saved for the acknowledgements. The decoder
                                        // is configured for screenWidth x screenHeight, renders to
                                        // surface and is created only on the first such message,
                                        // so repeats just update channelSetting.
                                        channelSetting = readFirstVarint(payload).toInt()
                                        if (decoder == null) {
                                            val videoFormat = MediaFormat.createVideoFormat("video/avc", screenWidth, screenHeight)
                                            val codec = MediaCodec.createDecoderByType("video/avc")
                                            codec.configure(videoFormat, surface, null, 0)
                                            codec.start()
                                            decoder = codec
                                            // Daemon thread running CodecDrainTask; it does not
                                            // keep the process alive.
                                            thread(isDaemon = true, name = "aa-video-out", block = CodecDrainTask(this, 0))
                                            status.invoke("Android Auto en el tablero")
                                        }
                                    }
                                    32775 -> sendMessage(channel, 32776, varintField(1, 1) + varintField(2, 0))
                                }
                            }
                            3 -> {
                                if (messageId == 32770) {
                                    sendMessage(channel, 32771, varintField(1, 0))
                                }
                            }
                            4, 5, 6 -> {
                                when (messageId) {
                                    0, 1 -> {
                                        if (messageId == 0) {
                                            payload = payload.copyOfRange(8, payload.size)
                                        }
                                        // The queue and its consumer thread are made on the
                                        // channel's first data message. The thread starts before
                                        // putIfAbsent, and if a queue was already stored, that
                                        // stored queue is the one used.
                                        var queue = channelQueues[channel]
                                        if (queue == null) {
                                            queue = LinkedBlockingQueue<ByteArray?>()
                                            thread(isDaemon = true, name = "aa-audio-$channel", block = AudioStreamTask(this, channel, queue, 0))
                                            val previousQueue = channelQueues.putIfAbsent(channel, queue)
                                            if (previousQueue != null) queue = previousQueue
                                        }
                                        queue.offer(payload)
                                        byteCounts[channel] = (byteCounts[channel] ?: 0L) + payload.size
                                        // Only channel 4 updates lastAudioMillis.
                                        if (channel == 4) {
                                            lastAudioMillis = System.currentTimeMillis()
                                        }
                                        val maxLevel = channelMaxValues[channel] ?: 0
                                        // Acknowledges each chunk with the value saved from this
                                        // channel's 32769 message, or with 0.
                                        sendMessage(channel, 32772, varintField(1, maxLevel) + varintField(2, 1))
                                    }
                                    32768 -> sendMessage(channel, 32771, varintField(1, 2) + varintField(2, 1) + varintField(3, 0))
                                    32769 -> {
                                        val maxLevel = readFirstVarint(payload).toInt()
                                        channelMaxValues[channel] = maxLevel
                                    }
                                    32770 -> {
                                        val queue = channelQueues[channel]
                                        // Offers emptyPayload to the channel's consumer, but only
                                        // if a queue already exists.
                                        queue?.offer(emptyPayload)
                                    }
                                }
                            }
                            7 -> {
                                if (messageId == 32773) {
                                    sendMessage(channel, 32774, varintField(1, 0) + varintField(2, 1))
                                }
                            }
                        }
                    }
                } else {
                    when (messageId) {
                        5 -> {
                            // Reply to id 5: the service description, sent as id 6. Each channel
                            // entry is field 1 holding the channel number and a channel-specific
                            // sub-message. Channel 1 lists services 13 and 10, channel 2 the
                            // display settings, channel 3 the codec list and picture size,
                            // channels 4 to 6 audio formats, channel 7 the values 16000, 16 and 1,
                            // and channel 8 the values 500 and 2. Identity strings and flags
                            // follow in fields 2 to 12.
                            val services = lengthDelimited(1, varintField(1, 13)) + lengthDelimited(1, varintField(1, 10))
                            // Display entry: 2 or 1 depending on wideScreen, then 2, 0, marginY
                            // and density as fields 2 to 5.
                            val window = varintField(1, if (wideScreen) 2 else 1) + varintField(2, 2) +
                                varintField(3, 0) + varintField(4, marginY) + varintField(5, density)
                            var videoCodecs = ByteArray(0)
                            // Each codec id becomes its own repeated field 1, followed by the
                            // picture size as field 2.
                            for (codecId in listOf(3, 4, 19, 20, 21, 22, 23, 84, 85, 87, 88, 126, 127)) {
                                videoCodecs = videoCodecs + varintField(1, codecId)
                            }
                            videoCodecs = videoCodecs + lengthDelimited(2, varintField(1, screenWidth) + varintField(2, screenHeight))
                            val videoChannel = lengthDelimited(1, varintField(1, 1) + lengthDelimited(2, services))
                            val mediaChannel = lengthDelimited(1, varintField(1, 2) + lengthDelimited(3, varintField(1, 3) + lengthDelimited(4, window)))
                            val overlayChannel = lengthDelimited(1, varintField(1, 3) + lengthDelimited(4, videoCodecs))
                            val micChannel = lengthDelimited(1, varintField(1, 7) + lengthDelimited(5, varintField(1, 1) + lengthDelimited(2, varintField(1, 16000) + varintField(2, 16) + varintField(3, 1))))
                            val sensorChannel = lengthDelimited(1, varintField(1, 8) + lengthDelimited(8, varintField(1, 500) + varintField(2, 2)))
                            var serviceDiscovery = videoChannel + mediaChannel
                            serviceDiscovery = serviceDiscovery + overlayChannel
                            // These sample rates match the ones createAudioTrack uses for channels
                            // 4, 5 and 6.
                            serviceDiscovery = serviceDiscovery + audioConfigMessage(4, 3, 48000, 2)
                            serviceDiscovery = serviceDiscovery + audioConfigMessage(5, 1, 16000, 1)
                            serviceDiscovery = serviceDiscovery + audioConfigMessage(6, 2, 16000, 1)
                            serviceDiscovery = serviceDiscovery + micChannel
                            serviceDiscovery = serviceDiscovery + sensorChannel
                            serviceDiscovery = serviceDiscovery + stringField(2, "DashRide")
                            serviceDiscovery = serviceDiscovery + stringField(3, "ADX TG 175")
                            serviceDiscovery = serviceDiscovery + stringField(4, "2025")
                            serviceDiscovery = serviceDiscovery + stringField(5, "0001")
                            serviceDiscovery = serviceDiscovery + varintField(6, 1)
                            serviceDiscovery = serviceDiscovery + stringField(7, "DashRide")
                            serviceDiscovery = serviceDiscovery + stringField(8, "DashRide")
                            serviceDiscovery = serviceDiscovery + stringField(9, "1")
                            serviceDiscovery = serviceDiscovery + stringField(10, "1.0")
                            serviceDiscovery = serviceDiscovery + varintField(11, 0)
                            serviceDiscovery = serviceDiscovery + varintField(12, 1)
                            sendMessage(0, 6, serviceDiscovery)
                            status.invoke("Abriendo Android Auto…")
                        }
                        18 -> {
                            // Field 1 of the request picks the value for reply id 19. 2 or 3 give
                            // 2, 4 gives 3, and anything else gives 1, including a missing field,
                            // which reads as 0.
                            val granted = readFirstVarint(payload).toInt()
                            val grantedChannel = if (granted == 2 || granted == 3) {
                                2
                            } else if (granted == 4) {
                                3
                            } else {
                                1
                            }
                            sendMessage(0, 19, varintField(1, grantedChannel))
                        }
                        13 -> sendMessage(0, 14, varintField(1, 2))
                        11 -> {
                            // Echoes field 1 back unchanged as id 12; a request carrying 12345
                            // gets 12345.
                            val pingTime = readFirstVarint(payload)
                            sendMessage(0, 12, varintField(1, pingTime))
                        }
                        15 -> {
                            // Replies with id 16 and an empty payload, then ends the loop by
                            // throwing.
                            sendMessage(0, 16)
                            throw EOFException("Android Auto pidió salir")
                        }
                        16 -> throw EOFException("salida aceptada")
                        else -> {
                            // Unhandled control ids are only logged; 32769, for example, appears
                            // as control 0x8001.
                            val hex = Integer.toString(messageId, 16)
                            logDebug("AndroidAuto", "control 0x$hex")
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the next complete message as (channel, body), decrypting frames with flag 8 and
     * joining messages split across frames. The header is a channel byte, a flags byte and a
     * big-endian 16-bit payload length. Flags & 3 equal to 3 mean a whole message, value 1 starts
     * a split message, value 2 ends it, and frames with neither are middle pieces. It blocks on
     * the socket and throws EOFException when the stream ends.
     */
    private fun readMessage(): Pair<Int, ByteArray> {
        while (true) {
            val channel = input.readUnsignedByte()
            val flags = input.readUnsignedByte()
            val length = input.readUnsignedShort()
            val frameType = flags and 3
            // Frames of type 1 carry 4 more header bytes, which are read and discarded.
            if (frameType == 1) {
                input.readInt()
            }
            var payload = ByteArray(length)
            input.readFully(payload)
            // Flag 8 means the payload is TLS data. It is added to inBuffer and unwrapped record
            // by record until the buffer is empty, a call does not return OK, or nothing is
            // consumed. A record cut across frames stays in inBuffer, so this frame's payload can
            // come out shorter or empty.
            if ((flags and 8) != 0) {
                inBuffer.put(payload)
                inBuffer.flip()
                val decrypted = ByteArrayOutputStream()
                while (inBuffer.hasRemaining()) {
                    outBuffer.clear()
                    val status = engine.unwrap(inBuffer, outBuffer)
                    outBuffer.flip()
                    decrypted.write(outBuffer.array(), 0, outBuffer.limit())
                    if (status.status != SSLEngineResult.Status.OK || status.bytesConsumed() == 0) break
                }
                inBuffer.compact()
                payload = decrypted.toByteArray()
            }
            // This check runs after decryption, so a whole message comes back as plaintext without
            // touching partialMessages.
            if (frameType == 3) return Pair(channel, payload)
            val collected = partialMessages
            // A start frame replaces any unfinished buffer for the channel. An end frame with no
            // start still returns its own bytes, because getOrPut creates a buffer for it.
            if ((flags and 1) != 0) {
                collected[channel] = ByteArrayOutputStream()
            }
            val stream = collected.getOrPut(channel) { ByteArrayOutputStream() }
            stream.write(payload)
            if ((flags and 2) != 0) {
                val completed = collected.remove(channel)!!
                return Pair(channel, completed.toByteArray())
            }
        }
    }

    /**
     * Prefixes the 2-byte id and sets flags 3 (one complete frame), plus 4 for control and 8 once
     * secure, so an encrypted control message gets 15. Encryption and writing happen under one
     * lock hold, so records reach the socket in the order the engine created them; the nested lock
     * in writeFrame is re-entrant.
     */
    private fun sendChannelMessage(control: Boolean, channel: Int, messageId: Int, payload: ByteArray) {
        synchronized(lock) {
            val header = byteArrayOf((messageId shr 8).toByte(), messageId.toByte())
            var plain = header + payload
            var flags = if (control) 4 else 0
            flags += 3
            if (secure) {
                plain = encrypt(plain)
                flags += 8
            }
            writeFrame(channel, flags, plain)
        }
    }

    /**
     * Sends with the control bit clear. The payload defaults to empty, so the body is then just
     * the id.
     */
    fun sendMessage(channel: Int, messageId: Int, payload: ByteArray = ByteArray(0)) {
        sendChannelMessage(false, channel, messageId, payload)
    }

    /**
     * Writes the 4-byte header and the payload in one write and flushes. Only the low 16 bits of
     * the size are written, so payloads must stay below 65536 bytes; 300 bytes gives length bytes
     * 01 2C.
     */
    private fun writeFrame(channel: Int, flags: Int, payload: ByteArray) {
        synchronized(lock) {
            val frame = byteArrayOf(channel.toByte(), flags.toByte(), (payload.size shr 8).toByte(), payload.size.toByte())
            output.write(frame + payload)
            output.flush()
        }
    }

    /**
     * Passes its two arguments as the x and y of a touch with action 0, then starts
     * DelayedCallTask on a new thread with the same values.
     */
    fun sendVolume(channel: Int, direction: Int) {
        sendTouch(channel, direction, 0)
        thread(block = DelayedCallTask(this, channel, direction))
    }

    // Arrastre en x = 400: apoyar, ocho pasos intermedios cada 35 ms y soltar.
    fun swipe(fromY: Int, toY: Int) {
        // Blocks the caller for about 315 ms (nine 35 ms sleeps). Going from 100 to 300, the moves
        // land on 125, 150 and so on up to 300, so the last move and the release share the end
        // point.
        sendTouch(400, fromY, 0)
        for (step in 1..8) {
            Thread.sleep(35L)
            sendTouch(400, (toY - fromY) * step / 8 + fromY, 2)
        }
        Thread.sleep(35L)
        sendTouch(400, toY, 1)
    }

    /**
     * Works only after the handshake and while running; otherwise the touch is dropped. x and y
     * are in the 800-wide space and are scaled, then clamped to the picture: with scale 1.6, x =
     * 400 becomes 640, and x = 900 is clamped to screenWidth - 1.
     */
    fun sendTouch(x: Int, y: Int, action: Int) {
        if (running && secure) {
            val scaledX = (x * scale).toInt().coerceIn(0, screenWidth - 1)
            val scaledY = (y * scale).toInt().coerceIn(0, scaledHeight - 1)
            val pointer = varintField(1, scaledX) + varintField(2, scaledY) + varintField(3, 0)
            val event = lengthDelimited(1, pointer) + varintField(2, 0) + varintField(3, action)
            // The timestamp, in microseconds, is taken when the touch is queued, not when the
            // executor sends it.
            val time = System.nanoTime() / 1000
            executor.execute(EventSender(this, time, event))
        }
    }

    /**
     * Each step ignores its own failure, so a closed socket or a sock that connect never assigned
     * does not stop the rest. Clearing running first stops new touches and focus requests, and
     * closing the socket makes a blocked dispatchLoop read throw.
     */
    fun shutdown() {
        running = false
        runCatching {
            sock.close()
        }
        val activeDecoder = decoder
        if (activeDecoder != null) {
            runCatching {
                activeDecoder.stop()
            }
            runCatching {
                activeDecoder.release()
            }
        }
        decoder = null
        // Drops pending audio and offers sentinel so each consumer wakes. Emptying the map means
        // any later audio would create new queues.
        for (entry in channelQueues.values) {
            entry.clear()
            entry.offer(sentinel)
        }
        channelQueues.clear()
        // Lets queued touch events finish but accepts no new ones; sendTouch is already blocked by
        // running.
        executor.shutdown()
    }

    /**
     * Wraps the plaintext into TLS records. The engine may take only part of the input per call,
     * so it loops until all input is consumed and joins the output. It uses the shared wrapBuffer,
     * so callers must hold lock.
     */
    fun encrypt(input: ByteArray): ByteArray {
        val source = ByteBuffer.wrap(input)
        val result = ByteArrayOutputStream()
        while (source.hasRemaining()) {
            wrapBuffer.clear()
            engine.wrap(source, wrapBuffer)
            wrapBuffer.flip()
            result.write(wrapBuffer.array(), 0, wrapBuffer.limit())
        }
        return result.toByteArray()
    }

    /**
     * Marker offered on audio message 32770. It is a distinct instance from sentinel, so the two
     * empty arrays can only be told apart by reference.
     */
    internal val emptyPayload = ByteArray(0)

    /**
     * Marker that shutdown offers to each audio queue.
     */
    internal val sentinel = ByteArray(0)

    /**
     * Wall-clock time of the last channel 4 data message; 0 until one arrives.
     */
    @Volatile var lastAudioMillis = 0L

    /**
     * Fallback text that describeAudio shows when there are no AudioTrack entries.
     */
    @Volatile internal var lastAudioRoute = ""

    /**
     * Builds one channel entry of the service description: field 1 is the channel, and field 3
     * holds 1, the codec, and a field 3 with rate, 16 and channel count. Called as (5, 1, 16000,
     * 1), it describes channel 5 at 16000 Hz with one channel.
     */
    private fun audioConfigMessage(channel: Int, codec: Int, sampleRate: Int, channelCount: Int): ByteArray {
        val stream = varintField(1, 1) + varintField(2, codec)
        val track = varintField(1, sampleRate) + varintField(2, 16) + varintField(3, channelCount)
        val audio = stream + lengthDelimited(3, track)
        return lengthDelimited(1, varintField(1, channel) + lengthDelimited(3, audio))
    }

    /**
     * Returns the first output device found in the preference order of types 8, 26, 27, 4, 3, 22,
     * 2, or null if none of these types is present. The order of this list decides the choice, not
     * the order getDevices returns.
     */
    fun findOutputDevice(): AudioDeviceInfo? {
        val audioManager = context.getSystemService(AudioManager::class.java)!!
        val outputs = audioManager.getDevices(2)
        val preferred = listOf(8, 26, 27, 4, 3, 22, 2)
        var chosen: AudioDeviceInfo? = null
        for (wantedType in preferred) {
            chosen = outputs.firstOrNull { it.type == wantedType }
            if (chosen != null) break
        }
        return chosen
    }

    companion object {
        /**
         * Asset base names; connect clamps its index into this list.
         */
        @JvmField val CERT_NAMES = listOf("hu1", "hu2")

        /**
         * Channel 4 gets 48000 Hz, mask 12 and usage 1; channel 5 gets 16000 Hz, mask 4 and usage
         * 12; any other channel gets 16000 Hz, mask 4 and usage 13. Content type is 2 for channel
         * 4 and 1 for all others.
         */
        fun createAudioTrack(channel: Int): AudioTrack {
            val sampleRate: Int
            val channelConfig: Int
            val usage: Int
            when (channel) {
                4 -> {
                    sampleRate = 48000
                    channelConfig = 12
                    usage = 1
                }
                5 -> {
                    sampleRate = 16000
                    channelConfig = 4
                    usage = 12
                }
                else -> {
                    sampleRate = 16000
                    channelConfig = 4
                    usage = 13
                }
            }
            val format = AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setChannelMask(channelConfig)
                .setEncoding(2)
                .build()
            val builder = AudioTrack.Builder()
            builder.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(if (channel == 4) 2 else 1)
                    .build()
            )
            builder.setAudioFormat(format)
            val bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT)
            // Four times the minimum buffer, plus sampleRate more bytes for channels other than 4.
            // If the minimum were 1280 on channel 5, this gives 5120 + 16000 = 21120 bytes.
            builder.setBufferSizeInBytes(bufferSize * 4 + (if (channel == 4) 0 else sampleRate))
            return builder.build()
        }

        // Codificación al estilo protobuf: etiqueta (campo << 3 | tipo) seguida de varints o bytes con longitud.
        @JvmStatic fun lengthDelimited(field: Int, value: ByteArray): ByteArray {
            // For example, field 1 with a 2-byte value gives 0A 02 followed by the value.
            val tag = encodeVarint(((field shl 3) or 2).toLong())
            val length = encodeVarint(value.size.toLong())
            return tag + length + value
        }

        /**
         * Masks to unsigned 32 bits first, so -1 encodes as 5 bytes (FF FF FF FF 0F) instead of
         * 10.
         */
        internal fun varintField(field: Int, value: Int): ByteArray = varintField(field, value.toLong() and 0xffffffffL)

        /**
         * Writes the tag with type 0, then the value; field 1 with 16000 gives 08 80 7D.
         */
        private fun varintField(field: Int, value: Long): ByteArray {
            val tag = encodeVarint((field shl 3).toLong())
            val number = encodeVarint(value)
            return tag + number
        }

        /**
         * Encodes the text as UTF-8 in a length-delimited field, so the length counts bytes, not
         * characters.
         */
        private fun stringField(field: Int, text: String): ByteArray {
            val bytes = text.toByteArray(Charsets.UTF_8)
            return lengthDelimited(field, bytes)
        }

        /**
         * Scans fields in order and returns the first field 1 of type 0, skipping other fields by
         * their type (8 bytes, 4 bytes or a length prefix). An unknown type, an empty array or a
         * missing field 1 gives 0. For 10 07 08 03 it skips field 2 = 7 and returns 3. A varint
         * running past the end throws ArrayIndexOutOfBoundsException.
         */
        private fun readFirstVarint(data: ByteArray): Long {
            val offset = IntRef()
            while (offset.element < data.size) {
                val tag = readVarint(data, offset).toInt()
                when (tag and 7) {
                    0 -> {
                        val value = readVarint(data, offset)
                        if ((tag shr 3) == 1) {
                            return value
                        }
                    }
                    1 -> offset.element += 8
                    2 -> {
                        val length = readVarint(data, offset).toInt()
                        offset.element += length
                    }
                    5 -> offset.element += 4
                    else -> return 0L
                }
            }
            return 0L
        }

        /**
         * Reads 7-bit groups, lowest first, while the high bit is set, and advances the shared
         * offset past them; 80 7D gives 0 + (125 << 7) = 16000.
         */
        private fun readVarint(data: ByteArray, offset: IntRef): Long {
            var result = 0L
            var shift = 0
            var part: Byte
            do {
                part = data[offset.element++]
                result = result or ((part.toInt() and 127).toLong() shl shift)
                shift += 7
            } while ((part.toInt() and 255) >= 128)
            return result
        }

        /**
         * Writes 7 bits at a time, lowest first, setting the high bit on all but the last group;
         * 300 gives AC 02. ushr makes negative values end after 10 bytes, and 0 gives a single 00.
         */
        @JvmStatic fun encodeVarint(value: Long): ByteArray {
            var remaining = value
            val out = ByteArrayOutputStream()
            while (true) {
                val group = (remaining and 127L).toInt()
                remaining = remaining ushr 7
                if (remaining == 0L) {
                    out.write(group)
                    return out.toByteArray()
                }
                out.write(group or 128)
            }
        }
    }
}
