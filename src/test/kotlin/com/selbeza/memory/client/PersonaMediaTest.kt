package com.selbeza.memory.client

import com.selbeza.memory.domain.GenealogyApiException
import com.selbeza.memory.domain.PersonaDetail
import com.selbeza.memory.domain.VideoModelSettingsRequest
import com.selbeza.memory.domain.VoiceModelSettingsRequest
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

class PersonaMediaTest : StandInFixture() {

    @Test
    fun personaIsCreatedOnceEditedAndEnabledForMemorial() = runBlocking {
        val (gid, ids) = demo()
        val daughter = ids.getValue("林秀英")
        assertNull(api.findMemberPersona(session, gid, daughter))
        val created = api.createPersona(session, gid, PersonaDetail(id = "", genealogyId = gid, memberId = daughter, speechStyle = "爱笑"))
        assertEquals("林秀英", created.personaName)
        // A second create for the same member returns the existing persona's id rather than a new
        // one.
        assertEquals(created.id, api.createPersona(session, gid, created.copy(personaName = "又一份")).id)
        val ready = api.updatePersona(session, gid, created.copy(lifeSummary = "行医四十年。", enabled = true, status = "ready"))
        assertEquals(ready, api.findMemberPersona(session, gid, daughter))
        // Enabling the persona and marking it ready is expected to make listMembers flag the
        // member for memorial.
        assertTrue(api.listMembers(session).single { it.id == daughter }.memorialEnabled)
        val distilled = api.distillPersona(session, gid, ready.id, "她常说“病人等不得”。")
        assertEquals("ready", distilled.distillationStatus)
        assertTrue(distilled.distilledProfile.contains("病人等不得"))
    }

    @Test
    fun voiceSampleIsClonedAndPreviewed() = runBlocking {
        val (gid, ids) = demo()
        val persona = api.findMemberPersona(session, gid, ids.getValue("周素琴"))!!
        // Cloning before any sample is uploaded fails with a message naming the missing source
        // audio.
        try {
            api.cloneVoice(session, gid, persona.id)
            fail("cloned without a sample")
        } catch (error: GenealogyApiException) {
            assertTrue(error.message!!.contains("原声素材"))
        }
        val sampled = api.uploadVoiceSample(session, gid, persona.id, ByteArray(20_000) { it.toByte() }, "voice.m4a", "audio/mp4", "孩子们，吃饭了")
        assertTrue(sampled.hasVoiceSample && sampled.sourceAudioText == "孩子们，吃饭了")
        val cloned = api.cloneVoice(session, gid, persona.id)
        assertTrue(cloned.hasVoice)
        assertEquals("RIFF", String(api.previewPersonaVoice(session, gid, persona.id).copyOf(4)))
    }

    @Test
    fun portraitBecomesADigitalHumanVideo() = runBlocking {
        val (gid, ids) = demo()
        val persona = api.findMemberPersona(session, gid, ids.getValue("林远山"))!!
        // Encodes a blank 64 by 80 RGB image as JPEG in memory, so the upload carries a decodable
        // image.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 80, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        api.uploadDigitalAsset(session, gid, persona.id, "photo", jpeg, "portrait.jpg", "image/jpeg")
        assertTrue(api.getPersona(session, gid, persona.id).hasPortrait)
        assertEquals("generating", api.generateDigitalHuman(session, gid, persona.id, "微笑").digitalHumanStatus)
        var current = persona
        // Polls up to 100 times with a 100 ms pause, about ten seconds at most, and refetches only
        // while the status is not ready.
        repeat(100) { if (current.digitalHumanStatus != "ready") { delay(100); current = api.getPersona(session, gid, persona.id) } }
        assertEquals("ready", current.digitalHumanStatus)
        assertTrue(api.getMember(session, persona.memberId).digitalHumanReady)
        // Bytes 4 to 8 of an MP4-family file hold the ftyp box type.
        assertEquals("ftyp", String(api.getDigitalHumanVideo(session, gid, persona.id).copyOfRange(4, 8)))
    }

    @Test
    fun accountModelSettingsKeepTheStoredKeyWhenLeftBlank() = runBlocking {
        // The request carries a blank key, so the test and the first save run before any key is
        // stored.
        val request = VoiceModelSettingsRequest("custom", "minimax", "https://api.minimaxi.com/v1", "speech-2.8-hd", "speech-2.8-hd", "")
        assertTrue(api.testVoiceModelSettings(session, request).message.contains("缺少 API Key"))
        assertEquals(false, api.saveVoiceModelSettings(session, request).hasApiKey)
        // This overload takes the fields separately and stores the key, so the next save with a
        // blank key keeps it.
        api.saveVoiceModelSettings(session, "custom", "minimax", request.baseUrl, request.model, request.cloneModel, "sk-1")
        val kept = api.saveVoiceModelSettings(session, request)
        assertTrue(kept.hasApiKey && kept.customConfigured && kept.configured)
        assertEquals("MiniMax", kept.vendorLabel)
        assertTrue(api.testVoiceModelSettings(session, "minimax", request.baseUrl, request.model, request.cloneModel, "").startsWith("连接成功"))
        assertEquals(false, api.videoModelSettings(session).configured)
        api.saveVideoModelSettings(session, VideoModelSettingsRequest("https://api.minimaxi.com/v1", "MiniMax-H3", "vk"))
        val video = api.saveVideoModelSettings(session, "https://api.minimaxi.com/v1", "MiniMax-H3", "")
        assertTrue(video.configured && video.hasApiKey && video.statusText.contains("MiniMax-H3"))
        // A blank base URL makes the video test report that field as missing.
        assertTrue(api.testVideoModelSettings(session, VideoModelSettingsRequest("", "MiniMax-H3", "")).message.contains("Base URL"))
    }
}
