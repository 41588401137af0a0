/*
 * Renders a driving arcade screen: a canvas road and car drawn from the current speed, with HUD
 * overlays for level, streak, XP, camera alerts, achievements and controls on top. Speed comes
 * from the gamification manager's simulated value while demo mode is on, and from the radar
 * manager otherwise. That one speed value drives the road scroll rate, the car effects, the
 * overspeed colouring and progression updates. Profile, achievement and demo flags are collected
 * from the shared manager's flows. Taps on the skin swatches and the demo button call back into
 * that manager, and its flows then emit the change back to this screen.
 */
package com.pridalio.car.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridalio.car.game.CarSkin
import com.pridalio.car.game.DrivingGamificationManager
import com.pridalio.car.radar.RadarAlertManager

/**
 * Driving gamification screen:
 * - full-screen neon highway with the player's car
 * - radar streak, flow score and level widgets
 * - XP progress and car skin selector
 * - demo cruise toggle
 */
@Composable
fun DriveArcadeScreen(
    radarManager: RadarAlertManager,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Wrapping the singleton lookup in remember makes it run once for this composition rather than
    // on every recomposition triggered by the flows below.
    val gamificationManager = remember { DrivingGamificationManager.getInstance(context) }

    // Each collectAsState subscribes to a manager flow, so any emission recomposes the screen with
    // the new profile, toast text or demo state.
    val profile by gamificationManager.driverProfile.collectAsState()
    val newAchievement by gamificationManager.lastAchievement.collectAsState()
    val demoModeActive by gamificationManager.demoModeActive.collectAsState()
    val simulatedSpeedState by gamificationManager.simulatedSpeed.collectAsState()

    // Real-time speed/radar parameters
    val realSpeed by radarManager.currentSpeedKmh.collectAsState()
    // A non-null alert means a camera is in range. It supplies both the speed limit and the
    // overspeed verdict used below; null falls back to local defaults.
    val activeAlert by radarManager.activeAlert.collectAsState()
    val realHeading by radarManager.currentHeading.collectAsState()

    // Dynamic runtime tracking
    val activeSpeed = if (demoModeActive) simulatedSpeedState else realSpeed
    // With no alert the limit shown on the sign and used for the overspeed test is 90.
    val cameraLimit = activeAlert?.camera?.speedLimit ?: 90 // default overlay speed limit
    // An active alert decides overspeed by its own flag. Otherwise the check allows a 3 km/h
    // margin over the limit: with the default 90, a speed of 94 counts as overspeed and 93 does
    // not.
    val isOverspeed = activeAlert?.isOverspeed ?: (activeSpeed > cameraLimit + 3)

    // Notify progression manager when live speed feeds change
    LaunchedEffect(activeSpeed, isOverspeed) {
        // The effect restarts whenever speed or overspeed changes. Skipping it in demo mode keeps
        // simulated speeds from being reported to progression as real driving.
        if (!demoModeActive) {
            gamificationManager.onSpeedUpdate(activeSpeed, isOverspeed)
        }
    }

    // Road scroll infinite transition linked to speed
    val infiniteTransition = rememberInfiniteTransition(label = "road_scroll")
    // Higher speed gives a shorter scroll cycle. The speed is floored at 10, divided by 40, and
    // the factor is clamped to 0.2..4 before 1200 is divided by it. For example, 40 km/h gives
    // factor 1 and 1200 ms, 160 km/h gives factor 4 and 300 ms, and 0 km/h gives factor 0.25 and
    // 4800 ms, which the final clamp cuts to 3000 ms.
    val animationDurationMs = (1200 / (activeSpeed.coerceAtLeast(10) / 40f).coerceIn(0.2f, 4f)).toInt().coerceIn(200, 3000)
    // The value runs linearly from 0 to 100 and jumps back to 0. The highway maps that range onto
    // one dash-plus-gap period, so the restart lines up with the pattern and shows no visible
    // jump.
    val roadOffset by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 100f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = animationDurationMs, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "road_offset"
    )

    // The children are drawn in declaration order, so the canvas sits at the bottom. Then come the
    // top HUD, the alert card, the achievement toast and the bottom console, each painted over the
    // one before.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF070B14)) // Deep game asphalt dark charcoal
    ) {
        // --- 1. LAYER A: Parallax Highway Canvas ---
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The road is drawn before the car so the car's body and glow cover the lane markings
            // beneath it.
            drawNeonHighway(roadOffset, activeSpeed)
            // Braking is passed as false, so the taillights always use the non-braking colour
            // here.
            drawVectorSportsCar(
                carSkin = profile.selectedCarSkin,
                speedKmh = activeSpeed,
                isBraking = false,
                heading = realHeading,
                isOverspeed = isOverspeed
            )
        }

        // --- 2. LAYER B: Top HUD Layer (XP/Streak) ---
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Level Pill
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xCC0E1524))
                        .border(1.dp, profile.selectedCarSkin.primaryColor.copy(alpha = 0.5f), RoundedCornerShape(50))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(20.dp)
                            .clip(CircleShape)
                            .background(profile.selectedCarSkin.primaryColor),
                        contentAlignment = Alignment.Center
                    ) {
                        // The level number sits on a disc filled with the selected skin's primary
                        // colour, so switching skins recolours the pill, its border and the XP bar
                        // together.
                        Text(
                            text = "${profile.currentLevel}",
                            color = Color.Black,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // The rank title is upper-cased at display time; the profile's own value is
                    // left unchanged.
                    Text(
                        text = profile.rankTitle.uppercase(),
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp
                    )
                }

                // Streak badge
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xCC0E1524))
                        .border(1.dp, Color(0x3300E678), RoundedCornerShape(50))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both the streak count and the flow percentage are read from the profile as
                    // they are; this screen does not compute them.
                    Text(
                        text = "🎯 ${profile.cleanRadarStreak} Radar Streak",
                        color = Color(0xFF00E676),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "🌿 ${profile.flowScore}% Flow",
                        color = Color(0xFF9FB0C7),
                        fontSize = 10.sp
                    )
                }
            }

            Spacer(modifier = Modifier.height(6.dp))

            // XP Progress Bar
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The lambda form of progress lets the indicator read the fraction when it draws
                // rather than during composition.
                LinearProgressIndicator(
                    progress = { profile.levelProgressFraction },
                    modifier = Modifier
                        .weight(1f)
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp)),
                    color = profile.selectedCarSkin.primaryColor,
                    trackColor = Color(0x33FFFFFF)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "${profile.xpInCurrentLevel} / ${profile.xpForNextLevel} XP",
                    color = Color(0xFF9FB0C7),
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        }

        // --- 3. LAYER C: Critical Alerts Overlay ---
        if (activeAlert != null) {
            // The card is placed 70 dp below the top edge so it clears the top HUD. Its fill and
            // border switch to the overspeed styling whenever the alert's own flag is set.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 70.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(
                        if (activeAlert!!.isOverspeed) Color(0xDDFF1744) else Color(0xDD0E1A2D)
                    )
                    .border(
                        1.5.dp,
                        if (activeAlert!!.isOverspeed) Color.White else Color(0xFF00E5FF),
                        RoundedCornerShape(16.dp)
                    )
                    .padding(horizontal = 20.dp, vertical = 10.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(Color.White)
                            .border(3.dp, Color.Red, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // The circular badge shows the camera's own limit. The bottom-right sign
                        // shows cameraLimit, which only equals this value while an alert is
                        // active.
                        Text(
                            text = "${activeAlert!!.camera.speedLimit}",
                            color = Color.Black,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    Column {
                        Text(
                            text = if (activeAlert!!.isOverspeed) "🚨 OVERSPEED • SLOW DOWN!"
                                   else "⚠️ SPEED CAMERA AHEAD",
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 0.5.sp
                        )
                        // A blank road name is replaced by a fixed label, so the line always ends
                        // with some road text after the formatted distance.
                        Text(
                            text = "${activeAlert!!.distanceFormatted} • ${activeAlert!!.camera.road.ifBlank { "Egypt Highway" }}",
                            color = if (activeAlert!!.isOverspeed) Color.White else Color(0xFF00E5FF),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }

        // Achievement Toast Pop-up
        AnimatedVisibility(
            visible = newAchievement != null,
            modifier = Modifier.align(Alignment.Center).padding(bottom = 90.dp),
            enter = fadeIn() + slideInVertically(initialOffsetY = { -it }),
            exit = fadeOut() + slideOutVertically(targetOffsetY = { -it })
        ) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color(0xF00A192F))
                    .border(1.5.dp, Color(0xFFFFD700), RoundedCornerShape(50))
                    .padding(horizontal = 20.dp, vertical = 10.dp)
            ) {
                // While the exit animation runs, the achievement value is already null, so the
                // elvis fallback supplies empty text during the fade-out.
                Text(
                    text = newAchievement ?: "",
                    color = Color(0xFFFFD700),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // --- 4. LAYER D: Bottom HUD Control Console ---
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(14.dp)
        ) {
            // Speedometer Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom
            ) {
                // Speedometer Card
                Row(verticalAlignment = Alignment.Bottom) {
                    // The speed readout turns red on overspeed and otherwise uses the skin colour.
                    // It shows the same active speed that drives the road and the car effects.
                    Text(
                        text = "$activeSpeed",
                        color = if (isOverspeed) Color(0xFFFF1744) else profile.selectedCarSkin.primaryColor,
                        fontSize = 52.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "KM/H",
                        color = Color(0xFF9FB0C7),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(bottom = 10.dp)
                    )
                }

                // Sign Limit
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .clip(CircleShape)
                        .background(Color.White)
                        .border(4.dp, Color(0xFFFF1744), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // Without an alert this sign shows the default 90 used in the overspeed test.
                    Text(
                        text = "$cameraLimit",
                        color = Color.Black,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Controls Row: Skin Swatches + Manual Demo Play/Pause Trigger
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Skin Palette
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xCC0E1524))
                        .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(50))
                        .padding(3.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // One swatch is built for every enum entry, so adding a skin to CarSkin adds a
                    // swatch here with no other change.
                    CarSkin.entries.forEach { skin ->
                        val isSelected = profile.selectedCarSkin == skin
                        // The selected look is derived from the profile, not held in local state.
                        // A tap only asks the manager to select the skin, and the highlight moves
                        // once driverProfile emits the updated profile.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(if (isSelected) skin.primaryColor.copy(alpha = 0.25f) else Color.Transparent)
                                .border(if (isSelected) 1.dp else 0.dp, if (isSelected) skin.primaryColor else Color.Transparent, RoundedCornerShape(50))
                                .clickable { gamificationManager.selectCarSkin(skin) }
                                .padding(horizontal = 10.dp, vertical = 6.dp)
                        ) {
                            Text(
                                text = skin.displayName,
                                color = if (isSelected) skin.primaryColor else Color(0xFF9FB0C7),
                                fontSize = 11.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }
                }

                // Demo Toggle Play/Stop Button
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (demoModeActive) Color(0x3300E678) else Color(0xCC0E1524))
                        .border(1.dp, if (demoModeActive) Color(0xFF00E676) else Color(0x33FFFFFF), RoundedCornerShape(50))
                        .clickable { gamificationManager.toggleDemoMode() }
                        .padding(horizontal = 12.dp, vertical = 7.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Icon and label both follow the collected demo flag, so they flip only
                        // after toggleDemoMode changes the manager's state.
                        Icon(
                            imageVector = if (demoModeActive) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                            contentDescription = null,
                            tint = if (demoModeActive) Color(0xFF00E676) else Color(0xFF00E5FF),
                            modifier = Modifier.size(14.dp)
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(
                            text = if (demoModeActive) "Demo On" else "Demo Cruise",
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws the scrolling neon road with dashed lane separator lines.
 */
private fun DrawScope.drawNeonHighway(offset: Float, speedKmh: Int) {
    // All coordinates are derived from the canvas size on each draw, so the road scales with
    // whatever area the Box gives it.
    val w = size.width
    val h = size.height
    // The road spans 12% to 88% of the width. On a 1000 px canvas that is x 120 to 880, giving a
    // road width of 760.
    val laneStartX = w * 0.12f
    val laneEndX = w * 0.88f
    val roadWidth = laneEndX - laneStartX

    // Road surface
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(Color(0xFF090D18), Color(0xFF05080F)),
            startY = 0f,
            endY = h
        ),
        topLeft = Offset(laneStartX, 0f),
        size = androidx.compose.ui.geometry.Size(roadWidth, h)
    )

    // Curbs / Boundaries
    val curbColor = Color(0x4400E5FF)
    drawLine(curbColor, Offset(laneStartX, 0f), Offset(laneStartX, h), strokeWidth = 3.dp.toPx())
    drawLine(curbColor, Offset(laneEndX, 0f), Offset(laneEndX, h), strokeWidth = 3.dp.toPx())

    // Dashed separator lanes scroll relative to speed
    val numLanes = 3
    // Three lanes need two separators. With a 760 px road the lanes are about 253.3 px wide, so
    // separators fall near x 373.3 and 626.7.
    val laneWidth = roadWidth / numLanes
    val dashLength = 40.dp.toPx()
    val spaceLength = 35.dp.toPx()
    // One period of the dashed pattern is 75 dp: a 40 dp dash followed by a 35 dp gap.
    val unitLength = dashLength + spaceLength
    
    // Scroll coordinates
    val scrollY = (offset % 100f) / 100f * unitLength
    // The offset becomes a fraction of one period, and drawing starts one full period above the
    // top edge. That way a dash is always entering from above as the pattern slides down. For
    // example, offset 50 gives scrollY 37.5 dp and startY -37.5 dp.
    val startY = -unitLength + scrollY

    // The range 1 until numLanes skips index 0 and numLanes, so no dashes are drawn on the curbs
    // at the road edges.
    for (i in 1 until numLanes) {
        val lX = laneStartX + i * laneWidth
        var y = startY
        // Drawing continues one period past the bottom so the last dash never leaves a gap at the
        // lower edge as the pattern moves.
        while (y < h + unitLength) {
            drawLine(
                color = Color(0x66FFFFFF),
                start = Offset(lX, y),
                end = Offset(lX, y + dashLength),
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round
            )
            // Every step is exactly one period, so each frame's dashes are the whole pattern
            // shifted by scrollY.
            y += unitLength
        }
    }

    // Speed streaks across the road above 60 km/h
    if (speedKmh > 60) {
        // Streaks appear only above 60 km/h, a lower threshold than the car's exhaust trails at 70
        // km/h.
        val numStreaks = 6
        for (i in 0 until numStreaks) {
            // Each streak is centred in one sixth of the road. On a 760 px road starting at 120,
            // streak 0 sits at x 183.3 and streak 5 at x 816.7.
            val sX = laneStartX + (i + 0.5f) * (roadWidth / numStreaks)
            // The vertical position is derived from startY, so the streaks shift with the same
            // scroll phase as the dashes. The multiplier (i + 1) * 1.3 spreads them apart, and mod
            // wraps the value into the canvas height, also for the negative startY.
            val sY = ((i + 1) * startY * 1.3f).mod(h)
            drawLine(
                color = Color(0x2200E5FF),
                start = Offset(sX, sY),
                end = Offset(sX, sY + 60.dp.toPx()),
                strokeWidth = 1.5.dp.toPx()
            )
        }
    }
}

/**
 * Draws a minimalist, attractive vector sports vehicle.
 */
private fun DrawScope.drawVectorSportsCar(
    carSkin: CarSkin,
    speedKmh: Int,
    isBraking: Boolean,
    heading: Float,
    isOverspeed: Boolean
) {
    // The car is centred horizontally and placed 62% of the way down the canvas, leaving room
    // above it for the beams drawn ahead of the nose.
    val cx = size.width / 2f
    val cy = size.height * 0.62f
    
    // The car measures 56 dp by 110 dp, so the nose is at cy - 55 dp and the rear edge at cy + 55
    // dp. Every body, glass and light offset below is measured from these two sizes.
    val vWidth = 56.dp.toPx()
    val vLen = 110.dp.toPx()

    // Light beams ahead of the nose
    val beamTipY = cy - vLen / 2f - 220.dp.toPx()
    // The left beam is a triangle starting 8 dp inside the left side and 4 dp below the nose. It
    // widens out to beamTipY, 220 dp above the nose, spanning from 40 dp outside the side to 25 dp
    // inside it.
    val leftBeam = Path().apply {
        moveTo(cx - vWidth / 2f + 8.dp.toPx(), cy - vLen / 2f + 4.dp.toPx())
        lineTo(cx - vWidth / 2f - 40.dp.toPx(), beamTipY)
        lineTo(cx - vWidth / 2f + 25.dp.toPx(), beamTipY)
        close()
    }
    // The right beam mirrors the left one around cx by flipping the sign of every horizontal
    // offset.
    val rightBeam = Path().apply {
        moveTo(cx + vWidth / 2f - 8.dp.toPx(), cy - vLen / 2f + 4.dp.toPx())
        lineTo(cx + vWidth / 2f - 25.dp.toPx(), beamTipY)
        lineTo(cx + vWidth / 2f + 40.dp.toPx(), beamTipY)
        close()
    }
    // The gradient runs from transparent at beamTipY to the skin's glow colour at 28% alpha at nose
    // height, so each beam is brightest at the car and fades as it reaches ahead.
    drawPath(
        leftBeam,
        brush = Brush.verticalGradient(listOf(Color.Transparent, carSkin.glowColor.copy(alpha = 0.28f)), beamTipY, cy - vLen / 2f)
    )
    drawPath(
        rightBeam,
        brush = Brush.verticalGradient(listOf(Color.Transparent, carSkin.glowColor.copy(alpha = 0.28f)), beamTipY, cy - vLen / 2f)
    )

    // Car Body Profile Base Shadow / Glow
    drawOval(
        brush = Brush.radialGradient(
            colors = listOf(
                if (isOverspeed) Color(0x88FF1744) else carSkin.glowColor,
                Color.Transparent
            ),
            center = Offset(cx, cy),
            radius = vLen * 0.8f
        ),
        topLeft = Offset(cx - vWidth / 2f - 16.dp.toPx(), cy - vLen / 2f - 10.dp.toPx()),
        size = androidx.compose.ui.geometry.Size(vWidth + 32.dp.toPx(), vLen + 20.dp.toPx())
    )

    // Exhaust streaks behind the car above 70 km/h
    if (speedKmh > 70) {
        // The exhaust trail uses its own aura colour for the HYPERION_EV skin and a shared colour
        // for every other skin.
        val auraColor = if (carSkin == CarSkin.HYPERION_EV) Color(0xFFD500F9) else Color(0xFF00E5FF)
        // The trail length in dp grows 0.6 per km/h above 70 from a base of 20. At 71 km/h it is
        // 20.6 dp and at 120 km/h it is 50 dp, with no upper cap.
        val trailLengthDp = 20f + (speedKmh - 70) * 0.6f
        drawLine(
            brush = Brush.verticalGradient(listOf(Color.White, auraColor, Color.Transparent), cy + vLen / 2f, cy + vLen / 2f + trailLengthDp.dp.toPx()),
            start = Offset(cx - vWidth / 2f + 12.dp.toPx(), cy + vLen / 2f),
            end = Offset(cx - vWidth / 2f + 12.dp.toPx(), cy + vLen / 2f + trailLengthDp.dp.toPx()),
            strokeWidth = 4.dp.toPx(),
            cap = StrokeCap.Round
        )
        drawLine(
            brush = Brush.verticalGradient(listOf(Color.White, auraColor, Color.Transparent), cy + vLen / 2f, cy + vLen / 2f + trailLengthDp.dp.toPx()),
            start = Offset(cx + vWidth / 2f - 12.dp.toPx(), cy + vLen / 2f),
            end = Offset(cx + vWidth / 2f - 12.dp.toPx(), cy + vLen / 2f + trailLengthDp.dp.toPx()),
            strokeWidth = 4.dp.toPx(),
            cap = StrokeCap.Round
        )
    }

    // Body Architecture
    val bodyPath = Path().apply {
        // The outline is symmetric about cx. It runs from the nose down the right side to the rear
        // centre, then up the left side back to the nose. The mirrors stick out 3 dp and the rear
        // shoulders 4 dp beyond the nominal width.
        val top = cy - vLen / 2f
        val bottom = cy + vLen / 2f
        val left = cx - vWidth / 2f
        val right = cx + vWidth / 2f
        
        // The path starts and ends at the nose tip, and close() joins the final curve back to this
        // point.
        moveTo(cx, top) // Nose tip
        
        // Right fender
        cubicTo(right - 4.dp.toPx(), top, right, top + 8.dp.toPx(), right, top + 20.dp.toPx())
        lineTo(right + 3.dp.toPx(), top + 32.dp.toPx()) // Right mirror/shoulder
        lineTo(right - 2.dp.toPx(), cy) // Side right fairing
        lineTo(right + 4.dp.toPx(), bottom - 22.dp.toPx()) // Rear right shoulder
        cubicTo(right + 4.dp.toPx(), bottom - 8.dp.toPx(), right - 4.dp.toPx(), bottom, cx, bottom) // Back right rim
        
        // Rear bottom
        cubicTo(left + 4.dp.toPx(), bottom, left - 4.dp.toPx(), bottom - 8.dp.toPx(), left - 4.dp.toPx(), bottom - 22.dp.toPx())
        lineTo(left + 2.dp.toPx(), cy) // Side left fairing
        lineTo(left - 3.dp.toPx(), top + 32.dp.toPx()) // Left mirror/shoulder
        cubicTo(left, top + 8.dp.toPx(), left + 4.dp.toPx(), top, cx, top) // Nose left rim
        close()
    }
    
    // The body is filled first and then stroked with the same path. This order keeps the
    // skin-coloured outline on top of the dark fill rather than hidden by it.
    drawPath(
        bodyPath,
        brush = Brush.verticalGradient(
            colors = listOf(Color(0xFF1B2335), Color(0xFF0F1522)),
            startY = cy - vLen / 2f,
            endY = cy + vLen / 2f
        )
    )
    // The stroke is centred on the path, so about 0.9 dp of it falls outside the fill area.
    drawPath(
        bodyPath,
        color = carSkin.primaryColor.copy(alpha = 0.85f),
        style = Stroke(width = 1.8.dp.toPx())
    )

    // Windscreen glass panel
    val glassPath = Path().apply {
        // The windscreen is a trapezoid 28 dp behind the nose. It is 32 dp wide at the top and
        // widens to 36 dp at its lower edge, which sits 10 dp behind the car's centre.
        val top = cy - vLen / 2f + 28.dp.toPx()
        val left = cx - 16.dp.toPx()
        val right = cx + 16.dp.toPx()
        val bottom = cy + 10.dp.toPx()
        
        moveTo(left, top)
        lineTo(right, top)
        // Setting the lower corners 18 dp out while the upper ones sit at 16 dp is what gives the
        // glass its taper.
        lineTo(cx + 18.dp.toPx(), bottom)
        lineTo(cx - 18.dp.toPx(), bottom)
        close()
    }
    drawPath(
        path = glassPath,
        brush = Brush.verticalGradient(listOf(Color(0xFF070B14), Color(0xFF141F32)), startY = cy - vLen / 2f + 28.dp.toPx(), endY = cy + 10.dp.toPx())
    )
    drawPath(
        path = glassPath,
        color = Color(0x55FFFFFF),
        style = Stroke(width = 1.dp.toPx())
    )

    // Neon underglow strip
    drawLine(
        color = carSkin.primaryColor,
        start = Offset(cx - vWidth / 2f - 2.dp.toPx(), cy + vLen / 2f - 4.dp.toPx()),
        end = Offset(cx + vWidth / 2f + 2.dp.toPx(), cy + vLen / 2f - 4.dp.toPx()),
        strokeWidth = 3.dp.toPx(),
        cap = StrokeCap.Round
    )

    // Taillights (color depends on braking status)
    val brakeColor = if (isBraking) Color(0xFFFF1744) else Color(0xFFD50000)
    // Each taillight is 12 dp long and lies 6 to 18 dp in from its side, 1 dp above the rear edge.
    // They are drawn after the underglow strip, so they paint over it where the two overlap.
    drawLine(
        color = brakeColor,
        start = Offset(cx - vWidth / 2f + 6.dp.toPx(), cy + vLen / 2f - 1.dp.toPx()),
        end = Offset(cx - vWidth / 2f + 18.dp.toPx(), cy + vLen / 2f - 1.dp.toPx()),
        strokeWidth = 3.dp.toPx(),
        cap = StrokeCap.Round
    )
    drawLine(
        color = brakeColor,
        start = Offset(cx + vWidth / 2f - 18.dp.toPx(), cy + vLen / 2f - 1.dp.toPx()),
        end = Offset(cx + vWidth / 2f - 6.dp.toPx(), cy + vLen / 2f - 1.dp.toPx()),
        strokeWidth = 3.dp.toPx(),
        cap = StrokeCap.Round
    )
}
