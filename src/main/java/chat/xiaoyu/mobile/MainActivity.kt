/*
 * Bridges the Dart side to Android audio over one method channel, and runs a frame-to-video encode
 * over a second channel off the main thread. On the audio channel, "init" builds a streaming
 * 16-bit PCM AudioTrack, and each "feed" queues a write to it on a single player thread.
 * "startRecorder" runs an AudioRecord read loop on its own thread and posts each chunk back to
 * Dart as "onRecordData". The main-thread handlers and the recorder thread share the volatile
 * isRecording flag and the audioRecord field. stopRecorder clears the flag, stops the recorder,
 * waits for the thread and only then releases it. Replies and callbacks from worker threads go
 * through mainHandler, which is created at the end of configureFlutterEngine.
 */
package chat.xiaoyu.mobile

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import android.os.Looper

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/* 主入口，集成支付宝/微信原生 SDK，暴露 PCM 原始音频通道给 Dart 侧 */
class MainActivity : FlutterActivity() {
    /**
     * Channel name that the Dart side must use for playback, recording and speakerphone calls;
     * recording chunks are also pushed back to Dart on it.
     */
    private val CHANNEL = "com.xiaoyu.app/pcm_player"
    private var audioTrack: AudioTrack? = null
    private var playerExecutor: ExecutorService? = null
    private var recorderExecutor: ExecutorService? = null
    /**
     * Written on the main thread by startRecorder and stopRecorder and read by the recorder loop
     * on every pass; volatile makes the cleared flag visible to that thread so the loop ends.
     */
    @Volatile private var isRecording = false
    private var audioRecord: AudioRecord? = null
    private var mainHandler: Handler? = null
    private var methodChannel: MethodChannel? = null  // ★ 保存 MethodChannel 引用，供录音线程回传数据
    private val RECORD_VIDEO_CHANNEL = "com.xiaoyu.app/record_video"

    // ===== 系统 AEC/NS =====
    // 与 AudioRecord 的 audioSessionId 绑定，停止录音时释放

    private var aec: AcousticEchoCanceler? = null
    private var ns: NoiseSuppressor? = null

    /**
     * Registers both plugins and wires both channels. Handlers are attached before mainHandler is
     * assigned, so mainHandler is set by the time this method returns.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        
        // 注册原生支付 SDK 插件
        flutterEngine.plugins.add(AlipayPlugin())
        WechatPlugin.registerWith(flutterEngine, this)
        
        // ★ methodChannel 保存为成员变量，录音线程通过它回传数据
        val pcmChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        methodChannel = pcmChannel
        // Dispatches purely on the method name, and any name not listed is answered with
        // notImplemented. Each branch must reply to result exactly once.
        pcmChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "init" -> initPlayer(call, result)
                "feed" -> feedPlayer(call, result)
                "stop" -> stopPlayer(call, result)
                "dispose" -> dispose(result)
                "startRecorder" -> startRecorder(result)
                "stopRecorder" -> stopRecorder(result)
                "setSpeakerphoneOn" -> setSpeakerphoneOn(call, result)
                else -> result.notImplemented()
            }
        }
        
        // 注册录屏编码通道（与音频通道分离）
        val recordVideoChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, RECORD_VIDEO_CHANNEL)
        recordVideoChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "encodeFramesToVideo" -> {
                    val frameDir = call.argument<String>("frameDir")
                    if (frameDir == null) {
                        result.error("INVALID_ARGS", "frameDir required", null)
                        return@setMethodCallHandler
                    }
                    val outputPath = call.argument<String>("outputPath")
                    if (outputPath == null) {
                        result.error("INVALID_ARGS", "outputPath required", null)
                        return@setMethodCallHandler
                    }
                    // A missing fps falls back to 1, meaning one frame per second of output.
                    val fps = call.argument<Int>("fps") ?: 1

                    // ★ 在后台线程执行编码，避免阻塞主线程
                    val encodeExecutor = Executors.newSingleThreadExecutor()
                    // A new single-thread executor is made for each call, so two encode requests
                    // run in parallel on separate threads.
                    encodeExecutor.execute {
                        try {
                            val resultPath = RecordVideoEncoder.encodeFramesToVideo(
                                frameDir = frameDir,
                                outputPath = outputPath,
                                fps = fps
                            )
                            mainHandler?.post {
                                // A null path from the encoder is reported as ENCODE_FAILED, the
                                // same code used for a thrown exception; only a thrown exception
                                // carries its message to Dart.
                                if (resultPath != null) {
                                    result.success(resultPath)
                                } else {
                                    result.error("ENCODE_FAILED", "视频编码失败", null)
                                }
                            }
                        } catch (e: Exception) {
                            mainHandler?.post {
                                result.error("ENCODE_FAILED", e.message, null)
                            }
                        }
                    }
                    // The thread ends once the encode is done.
                    encodeExecutor.shutdown()
                }
                else -> result.notImplemented()
            }
        }
        
        // ★ 初始化全局 Handler
        mainHandler = Handler(Looper.getMainLooper())
    }

    /**
     * Recreates the playback track on every call, so calling init twice just replaces the old
     * track. The channel count maps to mono only when it is exactly 1; 2, or any other value,
     * gives stereo. If getMinBufferSize returned 1280 for 16000 Hz mono, the track would get 5120
     * bytes.
     */
    private fun initPlayer(call: MethodCall, result: MethodChannel.Result) {
        try {
            // 从 Dart 层获取采样率，默认 16000Hz
            val rate = call.argument<Int>("sampleRate") ?: 16000
            val ch = call.argument<Int>("channels") ?: 1
            val channel = if (ch == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
            // ★ buffer 取最小值的 4 倍
            val minBufferSize = AudioTrack.getMinBufferSize(rate, channel, AudioFormat.ENCODING_PCM_16BIT)
            val bufferSize = minBufferSize * 4

            // 释放旧的 AudioTrack
            audioTrack?.release()

            // MODE_STREAM means audio is pushed piece by piece through write() rather than loaded
            // once. The voice-communication and speech attributes tag the stream as call audio.
            audioTrack = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(rate)
                        .setChannelMask(channel)
                        .build()
                )
                .setBufferSizeInBytes(bufferSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            
            // 立即开始播放
            audioTrack?.play()
            
            // 重新创建异步线程池
            if (playerExecutor == null || playerExecutor!!.isShutdown) {
                // The executor survives re-init and is only recreated after dispose has shut it
                // down, so queued feeds keep their order across inits.
                playerExecutor = Executors.newSingleThreadExecutor()
            }
            
            result.success(null)
        } catch (e: Exception) {
            result.error("INIT_ERROR", e.message, null)
        }
    }

    /**
     * Expects the raw bytes as the whole argument, not inside a map. Anything else, or no track
     * yet, is dropped and still reported as success. Writes queue on the single player thread, so
     * chunks play in the order they arrived. A blocking write that waits for buffer space never
     * holds up the main thread.
     */
    private fun feedPlayer(call: MethodCall, result: MethodChannel.Result) {
        val data = call.arguments as? ByteArray
        if (data != null && audioTrack != null) {
            // ★ 异步写入，避免阻塞 Dart 的 MethodChannel 调用
            playerExecutor?.execute {
                try {
                    // After stopPlayer pauses the track, writes still waiting in the queue are
                    // skipped, so flushed audio is not refilled.
                    if (audioTrack?.playState == AudioTrack.PLAYSTATE_PLAYING) {
                        audioTrack?.write(data, 0, data.size)
                    }
                } catch (e: Exception) {
                    // 忽略播放异常
                }
            }
        }
        // ★ 立即返回成功，不等待 write 完成
        result.success(null)
    }

    /**
     * clearBuffer defaults to true. With false nothing is touched and the track keeps playing.
     * With true the track is paused and its pending data discarded; later feeds are then skipped
     * until init builds and plays a new track.
     */
    private fun stopPlayer(call: MethodCall, result: MethodChannel.Result) {
        // 从 Dart 层获取是否清空缓冲区
        val clearBuffer = call.argument<Boolean>("clearBuffer") ?: true
        
        try {
            if (audioTrack != null && clearBuffer) {
                audioTrack?.pause()
                audioTrack?.flush()
            }
            result.success(null)
        } catch (e: Exception) {
            result.error("STOP_ERROR", e.message, null)
        }
    }

    /**
     * A second call while recording replies success without restarting. Otherwise it first
     * disposes of any recorder or thread left from a run that did not go through stopRecorder,
     * then builds a fresh 16 kHz mono capture.
     */
    private fun startRecorder(result: MethodChannel.Result) {
        android.util.Log.d("MainActivity", "startRecorder 被调用, isRecording=$isRecording, audioRecord=${audioRecord != null}")
        
        if (isRecording) {
            android.util.Log.w("MainActivity", "录音已在进行中，忽略重复调用")
            result.success(null)
            return
        }
        
        // ★ 先清理残留资源
        if (audioRecord != null) {
            android.util.Log.w("MainActivity", "发现残留的 AudioRecord，先清理...")
            try {
                audioRecord?.stop()
                audioRecord?.release()
            } catch (e: Exception) {
                android.util.Log.w("MainActivity", "清理残留 AudioRecord 异常: ${e.message}")
            }
            audioRecord = null
        }
        
        // shutdownNow interrupts the old loop. If it is sleeping after a read error, the interrupt
        // makes it break out; the wait is capped at 200 ms.
        if (recorderExecutor != null && !recorderExecutor!!.isShutdown) {
            android.util.Log.w("MainActivity", "发现残留的录音线程，等待退出...")
            try {
                recorderExecutor?.shutdownNow()
                recorderExecutor?.awaitTermination(200, TimeUnit.MILLISECONDS)
            } catch (e: Exception) {
                android.util.Log.w("MainActivity", "清理残留线程异常: ${e.message}")
            }
            recorderExecutor = null
        }
        
        try {
            val sampleRate = 16000
            val channel = AudioFormat.CHANNEL_IN_MONO
            val encoding = AudioFormat.ENCODING_PCM_16BIT
            
            // ★ 检查 minBufferSize，避免设备不支持时闪退
            val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channel, encoding)
            
            // getMinBufferSize reports unsupported parameters with a negative error code, so
            // anything not positive ends the start here before a recorder is built.
            if (minBufferSize <= 0) {
                android.util.Log.e("MainActivity", "getMinBufferSize 返回无效值: $minBufferSize")
                result.error("RECORDER_BUFFER_ERROR", "设备不支持该音频配置: minBufferSize=$minBufferSize", null)
                return
            }
            
            // With a minimum of, say, 1280 bytes the recorder gets 2560, more than one 1920-byte
            // chunk read by the loop.
            val bufferSize = minBufferSize * 2
            android.util.Log.d("MainActivity", "准备创建 AudioRecord: sampleRate=$sampleRate, bufferSize=$bufferSize")
            
            // ===== 优先使用 VOICE_COMMUNICATION 模式，失败时回退到 MIC =====
            var useVoiceCommunication = true
            // Only a thrown exception triggers the MIC fallback. A recorder built in an
            // uninitialized state is caught by the state check below instead.
            try {
                audioRecord = AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    sampleRate, channel, encoding, bufferSize
                )
                android.util.Log.d("MainActivity", "使用 VOICE_COMMUNICATION 模式创建 AudioRecord")
            } catch (e: Exception) {
                android.util.Log.w("MainActivity", "VOICE_COMMUNICATION 模式失败，回退到 MIC: ${e.message}")
                useVoiceCommunication = false
                audioRecord = AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    sampleRate, channel, encoding, bufferSize
                )
            }
            
            // ★ 检查 AudioRecord 状态
            val recordState = audioRecord?.state ?: AudioRecord.STATE_UNINITIALIZED
            android.util.Log.d("MainActivity", "AudioRecord 状态: $recordState (期望: ${AudioRecord.STATE_INITIALIZED})")
            
            // An uninitialized recorder is released and cleared so the next startRecorder does not
            // find it as a leftover.
            if (recordState != AudioRecord.STATE_INITIALIZED) {
                android.util.Log.e("MainActivity", "AudioRecord 初始化失败! state=$recordState")
                audioRecord?.release()
                audioRecord = null
                result.error("RECORDER_INIT_ERROR", "AudioRecord 初始化失败，请检查麦克风权限或设备兼容性", null)
                return
            }
            
            // ===== 启用硬件 AEC =====
            // 注意：需要使用与 AudioRecord 相同的 audioSessionId
            if (AcousticEchoCanceler.isAvailable()) {
                try {
                    // The effects attach to this AudioRecord's session, so they are created only
                    // after the state check and are released in stopRecorder, or when the start
                    // fails below.
                    aec = AcousticEchoCanceler.create(audioRecord!!.audioSessionId)
                    aec?.enabled = true
                    android.util.Log.d("MainActivity", "硬件 AEC 已启用")
                } catch (e: Exception) {
                    android.util.Log.w("MainActivity", "启用 AEC 失败: ${e.message}")
                }
            } else {
                android.util.Log.d("MainActivity", "设备不支持硬件 AEC")
            }
            
            // ===== 启用硬件 NS =====
            if (NoiseSuppressor.isAvailable()) {
                try {
                    // Attached to the same session as the echo canceler; a failure here is logged
                    // and recording goes on without it.
                    ns = NoiseSuppressor.create(audioRecord!!.audioSessionId)
                    ns?.enabled = true
                    android.util.Log.d("MainActivity", "硬件 NS 已启用")
                } catch (e: Exception) {
                    android.util.Log.w("MainActivity", "启用 NS 失败: ${e.message}")
                }
            } else {
                android.util.Log.d("MainActivity", "设备不支持硬件 NS")
            }
            
            // ★ 开始录音
            audioRecord?.startRecording()
            
            // ★ 检查录音状态是否成功启动
            val recordingState = audioRecord?.recordingState ?: AudioRecord.RECORDSTATE_STOPPED
            android.util.Log.d("MainActivity", "录音状态: $recordingState (期望: ${AudioRecord.RECORDSTATE_RECORDING})")
            
            // Releases the recorder and both effects so nothing from this failed start stays
            // attached to a dead session.
            if (recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                android.util.Log.e("MainActivity", "startRecording() 调用后录音状态异常: $recordingState")
                audioRecord?.release()
                audioRecord = null
                aec?.release()
                aec = null
                ns?.release()
                ns = null
                result.error("RECORDER_START_ERROR", "录音启动失败，设备可能不支持", null)
                return
            }
            
            // Set before the loop is submitted; if it were still false the loop would exit on its
            // first check.
            isRecording = true
            
            android.util.Log.i("MainActivity", "✅ 录音已启动 (VoiceCommunication=$useVoiceCommunication)")
            
            // ★ 安全创建线程池
            if (recorderExecutor == null || recorderExecutor!!.isShutdown) {
                recorderExecutor = Executors.newSingleThreadExecutor()
            }
            
            // 16000 samples a second at 2 bytes each is 32000 bytes a second, so 1920 bytes is 960
            // samples, or 60 ms. The loop runs until isRecording is cleared or an interrupt
            // arrives during its error sleep.
            recorderExecutor?.execute {
                // 每次读取 1920 字节：16000Hz 16bit 单声道下约 60ms
                val chunkSize = 1920
                val buffer = ByteArray(chunkSize)
                var consecutiveErrors = 0
                var totalBytesRead = 0L
                
                while (isRecording) {
                    // read blocks until data is available. A negative value is an error code. If
                    // audioRecord has been set to null the elvis gives 0, which counts as an empty
                    // read.
                    val bytesRead = audioRecord?.read(buffer, 0, chunkSize) ?: 0
                    
                    if (bytesRead > 0) {
                        totalBytesRead += bytesRead
                        consecutiveErrors = 0
                        
                        // 复制数据（避免共享 buffer）
                        val dataCopy = ByteArray(bytesRead)
                        // The copy is needed because buffer is overwritten by the next read before
                        // the posted callback runs on the main thread.
                        System.arraycopy(buffer, 0, dataCopy, 0, bytesRead)
                        
                        // ★ 回调到主线程（Flutter MethodChannel 必须在主线程调用）
                        mainHandler?.post {
                            methodChannel?.invokeMethod("onRecordData", dataCopy)
                        }
                    } else if (bytesRead == 0) {
                        // The counter resets on any successful read. A warning is logged on the
                        // 101st empty read in a row, and the count then starts over, so it repeats
                        // every 101 reads.
                        consecutiveErrors++
                        if (consecutiveErrors > 100) {
                            android.util.Log.w("MainActivity", "⚠️ 录音读取连续为空 $consecutiveErrors 次，设备可能未正常录音")
                            consecutiveErrors = 0
                        }
                    } else {
                        android.util.Log.e("MainActivity", "录音读取错误: $bytesRead")
                        // An error code such as a lost device repeats at once, so the loop waits
                        // one chunk's time before it reads again.
                        try {
                            // 60 ms matches one chunk's duration; an interrupt during the sleep
                            // ends the loop.
                            Thread.sleep(60)
                        } catch (e: InterruptedException) {
                            break
                        }
                    }
                }
                
                android.util.Log.i("MainActivity", "录音线程结束，总共读取: $totalBytesRead bytes")
            }
            
            result.success(null)
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "启动录音异常: ${e.message}", e)
            result.error("START_RECORD_ERROR", e.message, null)
        }
    }

    /**
     * The order matters: clear the flag, stop the recorder so a blocked read returns and the loop
     * sees the flag, wait for the thread, then release. Each step catches its own exception so the
     * later steps still run.
     */
    private fun stopRecorder(result: MethodChannel.Result) {
        try {
            android.util.Log.d("MainActivity", "停止录音开始...")
            
            // 1. 先停止录音标志
            isRecording = false
            
            // 2. 尝试调用 stop() 停止 AudioRecord
            try {
                audioRecord?.stop()
                android.util.Log.d("MainActivity", "AudioRecord.stop() 完成")
            } catch (e: Exception) {
                android.util.Log.w("MainActivity", "AudioRecord.stop() 异常: ${e.message}")
            }
            
            // 3. 等待录音线程优雅退出（给 500ms）
            try {
                recorderExecutor?.shutdown()
                // awaitTermination returns false on timeout, which forces an interrupt. With no
                // executor the comparison is null against false, so the interrupt is skipped.
                if (recorderExecutor?.awaitTermination(500, TimeUnit.MILLISECONDS) == false) {
                    android.util.Log.w("MainActivity", "录音线程未在 500ms 内退出，强制终止")
                    recorderExecutor?.shutdownNow()
                }
            } catch (e: Exception) {
                android.util.Log.w("MainActivity", "等待录音线程退出异常: ${e.message}")
            }
            recorderExecutor = null
            
            // 4. 尝试调用 release() 释放资源（可能会失败）
            try {
                // When the thread exited in time, release comes after its last read, so the loop
                // never reads a released recorder.
                audioRecord?.release()
                android.util.Log.d("MainActivity", "AudioRecord.release() 完成")
            } catch (e: Exception) {
                android.util.Log.w("MainActivity", "AudioRecord.release() 异常: ${e.message}")
            }
            audioRecord = null
            
            // 5. 释放 AEC/NS 资源
            try {
                aec?.release()
            } catch (e: Exception) {
                android.util.Log.w("MainActivity", "AEC.release() 异常: ${e.message}")
            }
            aec = null
            
            try {
                ns?.release()
            } catch (e: Exception) {
                android.util.Log.w("MainActivity", "NS.release() 异常: ${e.message}")
            }
            ns = null
            
            // 6. playerExecutor 与 AudioTrack 由 stopPlayer/dispose 统一管理
            
            android.util.Log.i("MainActivity", "✅ 录音停止完成")
            // Reached even when individual steps failed, since every step swallows its own
            // exception; Dart only sees an error if something outside those guarded steps throws.
            result.success(null)
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "停止录音异常: ${e.message}", e)
            result.error("STOP_RECORD_ERROR", e.message, null)
        }
    }

    /**
     * enabled defaults to true, and the setting is applied through the system AudioManager rather
     * than the track, so it affects the device's routing.
     */
    private fun setSpeakerphoneOn(call: MethodCall, result: MethodChannel.Result) {
        // 从 Dart 层获取是否启用扬声器
        val enabled = call.argument<Boolean>("enabled") ?: true
        
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.isSpeakerphoneOn = enabled
        result.success(null)
    }

    /**
     * The inner stopPlayer and stopRecorder calls get no-op results, which swallows their replies
     * so Dart receives exactly one answer. The stop with clearBuffer true pauses and flushes the
     * track before it is released. The player executor is shut down and cleared, so the next init
     * creates a new one.
     */
    private fun dispose(result: MethodChannel.Result) {
        try {
            stopPlayer(MethodCall("stop", mapOf("clearBuffer" to true)), object : MethodChannel.Result {
                override fun success(result: Any?) {}
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                override fun notImplemented() {}
            })
            stopRecorder(object : MethodChannel.Result {
                override fun success(result: Any?) {}
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                override fun notImplemented() {}
            })
            audioTrack?.release()
            audioTrack = null
            playerExecutor?.shutdown()
            playerExecutor = null
            result.success(null)
        } catch (e: Exception) {
            result.error("DISPOSE_ERROR", e.message, null)
        }
    }
}
