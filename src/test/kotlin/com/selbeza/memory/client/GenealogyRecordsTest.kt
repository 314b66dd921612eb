package com.selbeza.memory.client

import com.selbeza.memory.domain.GenealogyApiException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class GenealogyRecordsTest : StandInFixture() {

    @Test
    fun createdGenealogyIsListedAsOwned() = runBlocking {
        // The padded name checks trimming; a new genealogy should list the creator as owner and
        // start with no members.
        val id = api.createGenealogy(session, "  周氏家谱 ", "新建")
        val created = api.listGenealogies(session).single { it.id == id }
        assertEquals("周氏家谱", created.name)
        assertEquals("owner", created.role)
        assertTrue(api.genealogyMembers(session, id).members.isEmpty())
    }

    @Test
    fun memberEditRoundTripsThroughTheUpdatePayload() = runBlocking {
        val (gid, ids) = demo()
        val list = api.genealogyMembers(session, gid)
        assertEquals(ids.getValue("林远山"), list.rootId)
        val son = list.members.single { it.name == "林建国" }
        assertEquals("林远山", son.fatherName)
        // The occupation is padded to check trimming on save, and lifespan events travel as a raw
        // JSON array string.
        val saved = api.updateMember(session, gid, son.copy(occupation = " 桥梁工程师 ", lifespanEventsJson = """[{"year":"1978","text":"考上大学"}]"""))
        assertEquals("桥梁工程师", saved.occupation)
        val reread = api.genealogyMembers(session, gid).members.single { it.id == son.id }
        // Equality of the whole data object shows that every field written comes back unchanged
        // when read again.
        assertEquals(saved, reread)
        assertTrue(reread.lifespanEventsJson.contains("考上大学"))
    }

    @Test
    fun invitedViewerReadsButCannotEdit() = runBlocking {
        val gid = api.createGenealogy(session, "林家新谱")
        val invite = api.createInvite(session, gid)
        assertEquals("viewer", invite.role)
        assertEquals("林家新谱", invite.genealogyName)
        val kin = login("kin", "kin123")
        assertTrue(api.listGenealogies(kin).none { it.id == gid })
        // Acceptance goes through the raw request helper with the invite code; before that, the
        // viewer does not see the genealogy at all.
        api.request(kin.baseUrl, "POST", "/api/invites/accept", JSONObject().put("code", invite.code), kin.token)
        val seen = api.listGenealogies(kin).single { it.id == gid }
        assertEquals(false, seen.canEdit)
        try {
            api.createInvite(kin, gid)
            fail("a viewer created an invite")
        } catch (error: GenealogyApiException) {
            assertEquals(403, error.statusCode)
            assertTrue(error.message!!.contains("查看权限"))
        }
    }

    @Test
    fun backupRestoresAsANewGenealogyWithItsLinksAndMedia() = runBlocking {
        val (gid, ids) = demo()
        val persona = api.findMemberPersona(session, gid, ids.getValue("林远山"))!!
        api.uploadDigitalAsset(session, gid, persona.id, "photo", byteArrayOf(1, 2, 3), "portrait.jpg", "image/jpeg")
        // The exported bytes go straight back into restore, which creates a separate genealogy
        // instead of overwriting the source.
        val result = api.restoreBackup(session, api.exportBackup(session, gid))
        assertEquals(5, result.memberCount)
        assertTrue(result.genealogyId != gid && result.message.contains(result.name))
        val restored = api.genealogyMembers(session, result.genealogyId).members
        val grandson = restored.single { it.name == "林晓" }
        // Father links must point at the restored member ids, not at the original ones.
        assertEquals(restored.single { it.name == "林建国" }.id, grandson.fatherId)
        val restoredPersona = api.findMemberPersona(session, result.genealogyId, restored.single { it.name == "林远山" }.id)!!
        // The portrait uploaded just before the export is carried over but stored under a
        // different path.
        assertTrue(restoredPersona.hasPortrait && restoredPersona.avatarPath != persona.avatarPath)
        try {
            api.restoreBackup(session, "not a zip".toByteArray())
            fail("garbage restored")
        } catch (error: GenealogyApiException) {
            assertEquals(400, error.statusCode)
        }
    }
}
