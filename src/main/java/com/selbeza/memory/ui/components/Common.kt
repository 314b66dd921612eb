/*
 * Shared Compose pieces for the memorial screens: a header bar, section headings, badges, an
 * origin pill, dividers, a metric block, a disclosure strip and a portrait renderer. Each is
 * stateless and rebuilds only from its parameters, with colours from the theme values such as
 * mist, sage, copper and hairline. Callers pass a Modifier that is applied before the component's
 * own layout modifiers. PortraitArt holds the only real logic: it either center-crops the person's
 * bitmap onto a Canvas or draws a tinted gradient with short initials over it.
 */
package com.selbeza.memory.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbeza.memory.data.AuthorizationState
import com.selbeza.memory.data.MemberOrigin
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.ui.theme.copper
import com.selbeza.memory.ui.theme.deepSurface
import com.selbeza.memory.ui.theme.hairline
import com.selbeza.memory.ui.theme.mist
import com.selbeza.memory.ui.theme.raisedSurface
import com.selbeza.memory.ui.theme.sage
import kotlin.math.roundToInt

/**
 * Lays out an optional circular back button, a title and an optional trailing action in one row.
 * The caller's modifier comes first, so any padding it adds sits outside the 20dp/12dp inner
 * padding.
 */
@Composable
fun ScreenHeader(
    title: String,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    action: (@Composable () -> Unit)? = null
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The back button and its 12dp gap exist only when onBack is supplied; otherwise the title
        // starts right at the row's padding.
        if (onBack != null) {
            // Clipping before clickable keeps the press ripple inside the 40dp circle rather than
            // a square.
            Surface(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onBack),
                shape = CircleShape,
                color = raisedSurface
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回",
                    tint = mist,
                    modifier = Modifier.padding(10.dp)
                )
            }
            Spacer(Modifier.size(12.dp))
        }
        // weight(1f) gives the title whatever width the back button and action leave, so a long
        // title ellipsizes on one line instead of pushing the action off screen.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge,
            color = mist,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        if (action != null) {
            action()
        }
    }
}

/**
 * compact shrinks horizontal padding from 9 to 7dp, the icon from 14 to 12dp and the text from 12
 * to 11sp; vertical padding stays 4dp and the label text is fixed.
 */
@Composable
fun AiBadge(
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    // Clip and border use the same 6dp shape so the tinted fill and outline line up; padding comes
    // last so it sits inside the border.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(sage.copy(alpha = 0.12f))
            .border(1.dp, sage.copy(alpha = 0.35f), RoundedCornerShape(6.dp))
            .padding(horizontal = if (compact) 7.dp else 9.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Filled.AutoAwesome,
            contentDescription = null,
            tint = sage,
            modifier = Modifier.size(if (compact) 12.dp else 14.dp)
        )
        Text(
            text = "AI 缅怀形象",
            style = MaterialTheme.typography.labelMedium,
            color = sage,
            fontSize = (if (compact) 11 else 12).sp,
            maxLines = 1
        )
    }
}

@Composable
fun AuthorizationBadge(
    state: AuthorizationState,
    modifier: Modifier = Modifier
) {
    // The when has no else branch, so a new AuthorizationState value will not compile until it is
    // given a colour here.
    val color = when (state) {
        AuthorizationState.AUTHORIZED -> sage
        AuthorizationState.FAMILY_CONFIRMING -> copper
        AuthorizationState.DEMO -> com.selbeza.memory.ui.theme.mutedText
    }
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // Only AUTHORIZED shows a check; FAMILY_CONFIRMING and DEMO both show a lock and differ
        // only by colour.
        Icon(
            imageVector = if (state == AuthorizationState.AUTHORIZED) Icons.Filled.Check else Icons.Filled.Lock,
            contentDescription = null,
            tint = color,
            modifier = Modifier.size(14.dp)
        )
        Text(
            text = state.label,
            color = color,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

@Composable
fun OriginPill(
    origin: MemberOrigin,
    modifier: Modifier = Modifier
) {
    // Clip comes before background so the faint white fill gets the 4dp rounded corners, and
    // padding comes after so it is inside the fill.
    Text(
        text = origin.label,
        color = com.selbeza.memory.ui.theme.mutedText,
        style = MaterialTheme.typography.labelMedium,
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(Color.White.copy(alpha = 0.06f))
            .padding(horizontal = 7.dp, vertical = 3.dp)
    )
}

@Composable
fun SectionHeading(
    title: String,
    modifier: Modifier = Modifier,
    caption: String? = null,
    action: (@Composable () -> Unit)? = null
) {
    // Bottom alignment lines the action up with the lower edge of the title and caption column,
    // not its top.
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Bottom
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                color = mist
            )
            // The 3dp spacer is added only with a caption, so a title-only heading has no trailing
            // gap.
            if (caption != null) {
                Spacer(Modifier.height(3.dp))
                Text(
                    text = caption,
                    color = com.selbeza.memory.ui.theme.mutedText,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        action?.invoke()
    }
}

@Composable
fun PortraitArt(
    person: MemoriamPerson,
    modifier: Modifier = Modifier,
    monochrome: Boolean = false
) {
    // portraitStyle 1 and 2 pick distinct base tints; every other value, including 0, falls to the
    // blue-grey default.
    val baseColor = when (person.portraitStyle) {
        1 -> Color(0xFF456B63)
        2 -> Color(0xFF72584B)
        else -> Color(0xFF4F626E)
    }
    // Whitespace is removed before taking the last two characters, e.g. "Li Ming" becomes "LiMing"
    // then "ng"; a blank name becomes "" and falls back to "人", and a one-character name is kept
    // as is.
    val initials = person.name.trim().replace(Regex("""\s+"""), "").takeLast(2).ifBlank { "人" }
    BoxWithConstraints(modifier = modifier, contentAlignment = Alignment.Center) {
        // Font size steps up with the available width, e.g. 48dp wide hits the third branch for
        // 14sp and 200dp gives 52sp; it is only used for the initials.
        val fontSize = when {
            maxWidth < 32.dp -> 9.sp
            maxWidth < 42.dp -> 11.sp
            maxWidth < 60.dp -> 14.sp
            maxWidth < 100.dp -> 22.sp
            maxWidth < 180.dp -> 34.sp
            else -> 52.sp
        }
        Canvas(Modifier.fillMaxSize()) {
            val bitmap = person.portraitBitmap
            if (bitmap != null) {
                // Center-crop the bitmap so it covers the whole canvas
                val scale = maxOf(
                    size.width / bitmap.width.toFloat(),
                    size.height / bitmap.height.toFloat()
                )
                // Rounding can push the source size one pixel past the bitmap, so it is capped to
                // stay within bounds.
                val sourceWidth = (size.width / scale).roundToInt().coerceAtMost(bitmap.width)
                val sourceHeight = (size.height / scale).roundToInt().coerceAtMost(bitmap.height)
                val offset = IntOffset(
                    ((bitmap.width - sourceWidth) / 2).coerceAtLeast(0),
                    ((bitmap.height - sourceHeight) / 2).coerceAtLeast(0)
                )
                drawImage(
                    image = bitmap.asImageBitmap(),
                    srcOffset = offset,
                    srcSize = IntSize(sourceWidth, sourceHeight),
                    dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt())
                )
            } else {
                // The gradient runs diagonally from the top-left in the style tint to near-black
                // at the bottom-right.
                drawRect(
                    brush = androidx.compose.ui.graphics.Brush.linearGradient(
                        colors = listOf(
                            baseColor.copy(alpha = 0.92f),
                            deepSurface,
                            Color(0xFF1A2527)
                        ),
                        start = Offset.Zero,
                        end = Offset(size.width, size.height)
                    )
                )
            }
        }
        // Initials appear only over the gradient, never over a photo; monochrome changes nothing
        // but the text alpha, 0.72 instead of 0.92.
        if (person.portraitBitmap == null) {
            Text(
                text = initials,
                color = Color.White.copy(alpha = if (monochrome) 0.72f else 0.92f),
                fontSize = fontSize,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
        }
    }
}

@Composable
fun ThinDivider(modifier: Modifier = Modifier) {
    // Caller modifier comes first, then full width and a 1dp hairline fill.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(hairline)
    )
}

@Composable
fun DisclosureStrip(
    modifier: Modifier = Modifier,
    text: String = "这是基于授权档案生成的 AI 缅怀形象，不是本人。"
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(sage.copy(alpha = 0.07f))
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(Icons.Filled.AutoAwesome, null, tint = sage, modifier = Modifier.size(15.dp))
        Text(
            text = text,
            color = com.selbeza.memory.ui.theme.mutedText,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

@Composable
fun MetricBlock(value: String, label: String, modifier: Modifier = Modifier) {
    // Shows the value in the larger title style above its label in the muted label style, 2dp
    // apart, both left-aligned.
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(value, style = MaterialTheme.typography.titleLarge, color = mist)
        Text(label, style = MaterialTheme.typography.labelMedium, color = com.selbeza.memory.ui.theme.mutedText)
    }
}

@Composable
fun FullHeightVerticalRule(modifier: Modifier = Modifier) {
    // When the parent height is bounded, fillMaxHeight fixes the height first and the later 40dp
    // height cannot override it; 40dp takes effect only under unbounded height, while the 1dp
    // width always applies.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .size(width = 1.dp, height = 40.dp)
            .background(hairline)
    )
}
