/*
 * Builds the home screen as one scrolling column with a title bar, a large video hero for the
 * first person, a count header, an empty-state card when there are no people, one row per person,
 * and a disclaimer footer. HomeScreen holds no state of its own: every tap goes back out through
 * its callbacks. Per-person actions pass the person's id, and all create links call onCreate. The
 * first person shows twice, once in the hero and again as a row, and the private helpers below
 * share the pill, button and link styling.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.VideoCall
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.ui.components.PortraitArt
import com.selbeza.memory.ui.media.MemoryVideo
import com.selbeza.memory.ui.theme.paper
import com.selbeza.memory.ui.theme.paperInk
import com.selbeza.memory.ui.theme.paperLine
import com.selbeza.memory.ui.theme.paperMuted
import com.selbeza.memory.ui.theme.paperSurface
import com.selbeza.memory.ui.theme.referenceBlue
import com.selbeza.memory.ui.theme.referenceBlueSoft
import com.selbeza.memory.ui.theme.referenceCoral

/**
 * The caller decides the order, because index 0 becomes the hero. With three people the column has
 * seven items: top bar, hero, header, three rows and footer. With none it has four: top bar,
 * header, empty hint and footer.
 */
@Composable
fun HomeScreen(
    members: List<MemoriamPerson>,
    onOpenMember: (String) -> Unit,
    onChat: (String) -> Unit,
    onVoiceCall: (String) -> Unit,
    onVideoCall: (String) -> Unit,
    onCreate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // spacedBy puts 16dp between every pair of items. The 112dp bottom content padding lets the
    // footer scroll that far above the bottom edge.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(paper)
            .statusBarsPadding(),
        contentPadding = PaddingValues(bottom = 112.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The top bar is a plain item, so it scrolls away with the content instead of staying
        // pinned.
        item {
            HomeTopBar(onCreate = onCreate)
        }
        // firstOrNull gives null on an empty list, so the hero item is skipped instead of the code
        // indexing into nothing.
        members.firstOrNull()?.let { activePerson ->
            item {
                // Each wrapper lambda captures activePerson.id, so the hero's buttons always act
                // on the first person in the list.
                ActiveMemoryHero(
                    person = activePerson,
                    onOpen = { onOpenMember(activePerson.id) },
                    onChat = { onChat(activePerson.id) },
                    onVoiceCall = { onVoiceCall(activePerson.id) },
                    onVideoCall = { onVideoCall(activePerson.id) },
                )
            }
        }
        item {
            MemberListHeader(members = members)
        }
        // The hint is needed only here, because items(0) below adds nothing when the list is
        // empty.
        if (members.isEmpty()) {
            item {
                EmptyMembersHint(onCreate = onCreate)
            }
        }
        // Person ids are the keys, so each row's composition follows its person when the list
        // reorders. The ids must be unique within the list, because LazyColumn rejects duplicate
        // keys. The hero item has no key, so the first person's id is used as a key only once.
        items(members.size, key = { index -> members[index].id }) { index ->
            val person = members[index]
            MemberRow(
                person = person,
                onClick = { onOpenMember(person.id) },
            )
        }
        item {
            HomeFooter(onCreate = onCreate)
        }
    }
}

@Composable
private fun HomeTopBar(
    onCreate: () -> Unit,
) {
    // The title column takes weight 1f, so the create button stays at the right edge at any width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "MEMORIAM",
                color = paperMuted,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge,
            )
            Text(
                text = "念想",
                color = paperInk,
                style = MaterialTheme.typography.displayLarge,
            )
        }
        // clip comes before background and clickable, so both the fill and the touch ripple follow
        // the 44dp circle.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(referenceBlue)
                .clickable(onClick = onCreate),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = "新建缅怀档案",
                modifier = Modifier.size(23.dp),
                tint = Color.White,
            )
        }
    }
}

@Composable
private fun ActiveMemoryHero(
    person: MemoriamPerson,
    onOpen: () -> Unit,
    onChat: () -> Unit,
    onVoiceCall: () -> Unit,
    onVideoCall: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The height is fixed at 394dp. Children stack in the order written: video at the bottom, then
    // the gradient, the tags, and the text and buttons on top.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(394.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        MemoryVideo(
            person = person,
            modifier = Modifier.fillMaxSize(),
        )
        // The gradient darkens the top to 0.28 alpha behind the tags and the bottom to 0.86 behind
        // the white text. The band between 0.42 and 0.7 stays clear. This layer is also the
        // open-profile target. It sits above the video, so taps on the picture reach it, while the
        // action buttons drawn later handle their own taps first.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color.Black.copy(alpha = 0.28f),
                        0.42f to Color.Transparent,
                        0.7f to Color.Black.copy(alpha = 0.20f),
                        1f to Color.Black.copy(alpha = 0.86f),
                    ),
                )
                .clickable(onClick = onOpen),
        )
        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The first tag always uses the blue pair. Only the second tag depends on the person.
            HeroTag("AI 缅怀形象", referenceBlueSoft, referenceBlue)
            // The label depends only on whether videoUri is null. Null gets the built-in sample
            // label, and any uri gets the user-footage label.
            HeroTag(
                if (person.videoUri == null) "内置示例影像" else "用户影像",
                Color.White.copy(alpha = 0.90f),
                paperInk,
            )
        }
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = person.name,
                color = Color.White,
                style = MaterialTheme.typography.headlineLarge,
            )
            // Relationship, years and hometown are joined with " · " on a single line and cut with
            // an ellipsis if they overflow. The summary below may use two lines.
            Text(
                text = "${person.relationship} · ${person.years} · ${person.hometown}",
                color = Color.White.copy(alpha = 0.78f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = person.summary,
                color = Color.White.copy(alpha = 0.72f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(3.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each button gets weight 1f, so the three split the row width equally. Only the
                // chat button is marked primary and gets the solid blue style.
                HeroAction(Icons.Default.ChatBubbleOutline, "文字", onChat, Modifier.weight(1f), primary = true)
                HeroAction(Icons.Default.Call, "语音", onVoiceCall, Modifier.weight(1f))
                HeroAction(Icons.Default.VideoCall, "影像", onVideoCall, Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun HeroTag(
    label: String,
    background: Color,
    contentColor: Color,
) {
    // The order of modifiers matters: clip, then background, then padding. This puts the colored
    // pill behind the padding, so the text sits 8dp by 4dp inside it.
    Text(
        text = label,
        color = contentColor,
        maxLines = 1,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(background)
            .padding(horizontal = 8.dp, vertical = 4.dp),
    )
}

@Composable
private fun HeroAction(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
) {
    // primary swaps the translucent black fill and the faint white border for solid blue on both.
    // The border uses the same 7dp shape as the clip so their edges line up. Padding comes after
    // clickable, so the whole 42dp cell responds to taps.
    Row(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(
                if (primary) referenceBlue else Color.Black.copy(alpha = 0.42f),
            )
            .border(
                width = 1.dp,
                color = if (primary) referenceBlue else Color.White.copy(alpha = 0.20f),
                shape = RoundedCornerShape(7.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null contentDescription because the Text next to it already names the
        // action.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = Color.White,
        )
        Spacer(Modifier.width(5.dp))
        Text(
            text = label,
            color = Color.White,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

@Composable
private fun MemberRow(
    person: MemoriamPerson,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding comes last, so the surface, border and tap area cover the full row including the
    // 10dp inset.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(paperSurface)
            .border(1.dp, paperLine, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The portrait is clipped to a 68dp rounded square, slightly tighter than the row's 8dp
        // corners.
        PortraitArt(
            person = person,
            modifier = Modifier
                .size(68.dp)
                .clip(RoundedCornerShape(7.dp)),
        )
        Spacer(Modifier.width(12.dp))
        // The text column takes weight 1f, so the trailing arrow keeps its 18dp at the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = person.name,
                    color = paperInk,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.width(7.dp))
                Text(
                    text = person.relationship,
                    color = referenceCoral,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Text(
                text = "${person.years} · ${person.hometown}",
                color = paperMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The count is printed as is. The status text depends only on whether digitalHumanId
            // is null: null reads as pending and any id reads as established.
            Text(
                text = "${person.evidenceCount} 条记忆 · 形象${if (person.digitalHumanId == null) "待生成" else "已建立"}",
                color = paperMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = "打开人物档案",
            modifier = Modifier.size(18.dp),
            tint = paperMuted,
        )
    }
}

@Composable
private fun MemberListHeader(members: List<MemoriamPerson>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // The title's weight 1f pushes the count to the right. Bottom alignment seats the two text
        // sizes on the same floor.
        Text(
            text = "缅怀档案",
            color = paperInk,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge,
        )
        // members.size includes the first person, so the count matches the number of rows even
        // though that person also fills the hero.
        Text(
            text = "${members.size} 位",
            color = paperMuted,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

@Composable
private fun EmptyMembersHint(onCreate: () -> Unit) {
    // The first padding insets the card 18dp from the screen edges before it is clipped. The
    // second padding is the space inside the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(paperSurface)
            .border(1.dp, paperLine, RoundedCornerShape(8.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = "还没有缅怀档案",
            color = paperInk,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = "用照片、声音和家人的回忆，建立第一份档案。",
            color = paperMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        // This link calls the same onCreate as the top bar's plus button.
        HomeTextAction("新建缅怀档案", onCreate)
    }
}

@Composable
private fun HomeFooter(onCreate: () -> Unit) {
    // The footer is added for every list, including an empty one. With no people, the hint and the
    // footer each show a create link.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = "AI 缅怀形象基于授权档案生成，不是本人。",
            color = paperMuted,
            style = MaterialTheme.typography.labelMedium,
        )
        HomeTextAction("再建一份档案", onCreate)
    }
}

@Composable
private fun HomeTextAction(
    label: String,
    onClick: () -> Unit,
) {
    // clip comes before clickable so the ripple has rounded corners. Only vertical padding is
    // used, so the label lines up with the text edge above it.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = referenceBlue,
            style = MaterialTheme.typography.labelLarge,
        )
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = referenceBlue,
        )
    }
}
