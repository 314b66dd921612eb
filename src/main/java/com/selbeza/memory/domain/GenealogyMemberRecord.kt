/*
 * Holds one genealogy member as an immutable value, with two Chinese display labels and a
 * converter to a JSON update body. The converter writes the editable fields under snake_case keys
 * and trims the free-text ones. Gender and the parent ids are sent unchanged, and id lists go
 * through toJsonArray.
 */
package com.selbeza.memory.domain

import org.json.JSONArray
import org.json.JSONObject

/**
 * Most optional fields default to empty strings or lists, while lifespanEventsJson defaults to the
 * text "[]" so that it parses as an empty array.
 */
data class GenealogyMemberRecord(
  val id: String,
  val genealogyId: String,
  val name: String,
  val gender: String = "male",
  val birthDate: String = "",
  val deathDate: String = "",
  val generation: Int = 1,
  val bio: String = "",
  val fatherId: String = "",
  val motherId: String = "",
  val spouseIds: List<String> = emptyList(),
  val formerName: String = "",
  val ethnicity: String = "",
  val ancestralHometown: String = "",
  val birthPlace: String = "",
  val burialPlace: String = "",
  val maritalStatus: String = "",
  val adoptedBy: String = "",
  val generationChar: String = "",
  val courtesyName: String = "",
  val rank: String = "",
  val brotherIds: List<String> = emptyList(),
  val sisterIds: List<String> = emptyList(),
  val childIds: List<String> = emptyList(),
  val occupation: String = "",
  val education: String = "",
  val currentAddress: String = "",
  val contact: String = "",
  val video: String = "",
  val pedigreeLink: String = "",
  val lifespanEventsJson: String = "[]",
  val fatherName: String = "",
  val motherName: String = "",
  val spouseNames: List<String> = emptyList(),
  val childrenCount: Int = 0,
  val hasPhoto: Boolean = false,
) {
  /**
   * Matching lowercases the value first, so "M" and "Female" map too; any other non-blank value is
   * shown as given, and a blank one gives the placeholder label.
   */
  val genderLabel: String
    get() = when (gender.lowercase()) {
      "male", "m", "男" -> "男"
      "female", "f", "女" -> "女"
      else -> gender.ifBlank { "未填写" }
    }
  /**
   * Blank dates are dropped before joining, so birth "1900" with a blank death gives "1900", both
   * set give "1900 - 1980", and both blank give the placeholder.
   */
  val years: String
    get() = listOf(birthDate, deathDate).filter { it.isNotBlank() }.joinToString(" - ").ifBlank { "生卒待补" }

  /**
   * The generation is clamped to at least 1, so 0 or -3 is sent as 1. id, genealogyId, fatherName,
   * motherName, spouseNames, childrenCount and hasPhoto are not written.
   */
  fun toUpdatePayload(): JSONObject =
    JSONObject()
      .put("name", name.trim())
      .put("gender", gender)
      .put("birth_date", birthDate.trim())
      .put("death_date", deathDate.trim())
      .put("generation", generation.coerceAtLeast(1))
      .put("bio", bio.trim())
      .put("father_id", fatherId)
      .put("mother_id", motherId)
      .put("spouse_ids", spouseIds.toJsonArray())
      .put("former_name", formerName.trim())
      .put("ethnicity", ethnicity.trim())
      .put("ancestral_hometown", ancestralHometown.trim())
      .put("birth_place", birthPlace.trim())
      .put("burial_place", burialPlace.trim())
      .put("marital_status", maritalStatus.trim())
      .put("adopted_by", adoptedBy.trim())
      .put("generation_char", generationChar.trim())
      .put("courtesy_name", courtesyName.trim())
      .put("rank", rank.trim())
      .put("brother_ids", brotherIds.toJsonArray())
      .put("sister_ids", sisterIds.toJsonArray())
      .put("child_ids", childIds.toJsonArray())
      .put("occupation", occupation.trim())
      .put("education", education.trim())
      .put("current_address", currentAddress.trim())
      .put("contact", contact.trim())
      .put("video", video.trim())
      .put("pedigree_link", pedigreeLink.trim())
      // Malformed event JSON falls back to an empty array
      .put("lifespan_events", runCatching { JSONArray(lifespanEventsJson.ifBlank { "[]" }) }.getOrElse { JSONArray() })
}
