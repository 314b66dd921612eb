// Part of the stand-in for the genealogy server (see GenealogyStandInServer.kt): its AI services.
// The real server calls hosted models; here each answer is computed from the request and the
// persona on file: the chat reply quotes the persona's own story, "recognition" reports the
// recording's length, speech goes through Debian's espeak-ng when installed (else a generated tone
// WAV), a cloned voice is a pitch derived from the sample, and the digital-human video is the
// portrait turned into a short clip by ffmpeg when installed.
package com.selbeza.memory.standin

import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import kotlin.math.PI
import kotlin.math.sin

internal object GenealogyStandInAi {

    /** The persona's answer: it addresses the viewer, acknowledges the message and recalls the sentence of its story closest to it. */
    fun reply(persona: JSONObject, member: JSONObject, chat: JSONObject, userText: String, voice: Boolean): String {
        val address = chat.optString("viewer_label").ifBlank { "孩子" }
        val story = sentences(persona.optString("life_summary") + "。" + member.optString("bio"))
        val memory = story.maxByOrNull { sentence -> userText.toSet().count { it in sentence } }.orEmpty()
        val heard = if (voice) "你的话我都听见了。" else "你说“${userText.trim().take(40)}”，我都记在心里。"
        val recall = if (memory.isBlank()) "家里的事，档案里没记的我就不乱说了。" else "还记得吗？$memory。"
        return "$address，$heard$recall"
    }

    /** What recognition "hears": the recording's length, or an error when there is nothing to hear. */
    fun transcribe(audio: ByteArray, durationSeconds: Int): Pair<String, String> =
        if (audio.size < 512) "" to "没有识别到清晰的语音，请靠近手机再说一次" else "（一段 ${durationSeconds.coerceAtLeast(1)} 秒的语音）" to ""

    /** WAV bytes of the text in the persona's voice. */
    fun speak(text: String, persona: JSONObject?, member: JSONObject?): ByteArray {
        val female = member?.optString("gender") in setOf("female", "f", "女")
        val pitch = persona?.optInt("voice_pitch", 50) ?: 50
        val espeak = executable("espeak-ng")
        if (espeak != null) {
            val wav = runTool(listOf(espeak.path, "-v", if (female) "cmn+f3" else "cmn+m3", "-p", "$pitch", "-s", "150", "--stdout", text))
            if (wav != null && wav.size > 44) return wav
        }
        return toneWav(text, pitch, female)
    }

    /** A voice id and pitch derived from the sample's bytes. */
    fun cloneVoice(persona: JSONObject, sample: ByteArray) {
        val crc = CRC32().apply { update(sample) }.value
        persona.put("voice_id", "standin-voice-${crc.toString(16)}")
            .put("voice_pitch", 25 + (crc % 50).toInt())
            .put("voice_status", "ready")
            .put("voice_error", "")
            .put("voice_source", "clone")
    }

    /** Fills the five-layer distillation from the persona, the member's record and the notes. */
    fun distill(persona: JSONObject, member: JSONObject, notes: String, modelConfigured: Boolean) {
        val quotes = Regex("[“\"「]([^”\"」]{1,40})[”\"」]").findAll(notes + persona.optString("speech_style") + persona.optString("source_audio_text"))
            .map { it.groupValues[1] }.distinct().toList()
        val memories = sentences(notes + "。" + persona.optString("source_audio_text")).take(5)
        val layers = JSONObject()
            .put("identity", "${member.getString("name")}，${listOf(member.optString("birth_date"), member.optString("death_date")).filter { it.isNotBlank() }.joinToString(" - ")}，${member.optString("occupation").ifBlank { "职业未记" }}")
            .put("life", persona.optString("life_summary").ifBlank { member.optString("bio") })
            .put("personality", persona.optString("personality"))
            .put("speech", JSONObject().put("style", persona.optString("speech_style")).put("catchphrases", quotes))
            .put("memories", memories)
            .put("boundaries", "只讲档案和家人记录里有的事，不替本人编造，不谈钱财与隐私。")
        val profile = listOf(
            "身份：" + layers.getString("identity"),
            "经历：" + layers.getString("life"),
            "性格：" + layers.getString("personality").ifBlank { "未记" },
            "说话：" + persona.optString("speech_style").ifBlank { "未记" } + if (quotes.isEmpty()) "" else "；常说" + quotes.joinToString("、") { "“$it”" },
            "记忆：" + memories.joinToString("；").ifBlank { "暂无" },
        ).joinToString("\n")
        persona.put("distilled_profile", profile)
            .put("distillation_json", layers.toString(2))
            .put("distillation_source_text", notes)
            .put("distillation_status", if (modelConfigured) "ready" else "preview")
            .put("distillation_error", if (modelConfigured) "" else "文字模型尚未配置")
    }

    /** A 3-second clip of the portrait, or the error text. */
    fun portraitVideo(portrait: File, out: File): String? {
        val ffmpeg = executable("ffmpeg") ?: return "服务器未安装视频合成工具"
        runTool(listOf(ffmpeg.path, "-y", "-loglevel", "error", "-loop", "1", "-i", portrait.path, "-t", "3", "-r", "10",
            "-vf", "scale=360:-2", "-pix_fmt", "yuv420p", "-c:v", "libx264", "-movflags", "+faststart", out.path))
        return if (out.isFile && out.length() > 0) null else "视频合成失败：照片无法读取"
    }

    private fun sentences(text: String): List<String> =
        text.split('。', '！', '？', '\n', '!', '?').map { it.trim() }.filter { it.length >= 4 }

    private fun executable(name: String): File? =
        System.getenv("PATH").orEmpty().split(File.pathSeparator).map { File(it, name) }.firstOrNull { it.canExecute() }

    private fun runTool(command: List<String>): ByteArray? = runCatching {
        val process = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val output = process.inputStream.readBytes()
        if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly()
        output.takeIf { process.exitValue() == 0 }
    }.getOrNull()

    /** 16 kHz mono 16-bit WAV: one short tone per character, higher for a female voice. */
    private fun toneWav(text: String, pitch: Int, female: Boolean): ByteArray {
        val rate = 16_000
        val pcm = ByteArrayOutputStream()
        text.filter { !it.isWhitespace() }.take(60).ifEmpty { "。" }.forEach { char ->
            val frequency = (if (female) 220.0 else 140.0) + pitch + (char.code % 12) * 12
            val buffer = ByteBuffer.allocate(rate / 5 * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until rate / 5) {
                val fade = minOf(i, rate / 5 - i, 400) / 400.0
                buffer.putShort((sin(2 * PI * frequency * i / rate) * 8000 * fade).toInt().toShort())
            }
            pcm.write(buffer.array())
        }
        val data = pcm.toByteArray()
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data.size)
        return header.array() + data
    }
}
