/*
 * Hosts an about screen with a portrait that breathes, sways, blinks and bobs when tapped, plus a
 * button that drops a short snowfall over the content. Portrait motion runs only while the view is
 * attached, its window is visible, the host reports itself active and the system animator duration
 * scale is above zero. updateMotion re-checks these on attach, window visibility changes, host
 * changes, portrait layout changes and changes to the animation setting, and starts or stops the
 * animators. Each animator writes into its own phase field, and applyPortraitMotion pushes all
 * four phases into the portrait together.
 */
package com.telviza.xiaoxiaoshuo8.ui.me

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.Keyframe
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.database.ContentObserver
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.ViewAuthorAboutBinding
import com.telviza.xiaoxiaoshuo8.ui.base.animationsEnabled

import java.util.Calendar

import kotlin.math.PI
import kotlin.math.cos
import kotlin.random.Random

class AuthorAboutView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    internal val binding: ViewAuthorAboutBinding

    /**
     * Added after the inflated layout, so it is drawn above the screen content.
     */
    private val snow = AuthorSnowView(context)
    /**
     * A non-null value also marks portrait motion as running; blinks and taps check it before
     * doing anything.
     */
    private var breathing: ValueAnimator? = null
    private var blink: ValueAnimator? = null
    private val nextBlink = Runnable { startBlink(natural = true) }
    private var poke: ValueAnimator? = null
    /**
     * The phase fields hold the latest value from each animator, so any single update can redraw
     * the portrait with all four.
     */
    private var eyelid = 0f
    private var swayPhase = 0f
    private var breathPhase = 0f
    private var pokePhase = 0f
    /**
     * Reused buffer for the portrait's on-screen rectangle, avoiding an allocation on every check.
     */
    private val visibleBounds = Rect()
    /** The scene's frame gating: frames run only while motion is eligible and the portrait visible. */
    private val motion = AstraSceneMotion()
    internal var snowCount = 0
    /**
     * Starting at -1000 means even a tap at elapsedRealtime 0 gives a gap of 1000 ms, which passes
     * the 900 ms check.
     */
    private var lastSnow = -1000L
    /**
     * Fires on the main thread when the animator duration scale changes, so motion follows the
     * system setting live.
     */
    private val animationObserver =
        object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) = updateMotion()
        }

    /** Motion only runs while the host reports itself active. */
    var hostActive: Boolean = false
        set(value) {
            field = value
            // Re-evaluated at once, so motion starts or stops as soon as the host changes state.
            updateMotion()
        }

    var onNavigateBack: (() -> Unit)? = null

    init {
        binding = ViewAuthorAboutBinding.inflate(LayoutInflater.from(context), this, true)

        addView(snow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Keep the content clear of the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(bottom = bars.bottom)
            insets
        }

        binding.toolbar.setNavigationOnClickListener { onNavigateBack?.invoke() }

        binding.appInfo.text =
            context.getString(
                R.string.author_app_info,
                context.applicationInfo.loadLabel(context.packageManager),
                "1.1.1",
            )
        binding.footer.text =
            context.getString(
                R.string.author_footer,
                Calendar.getInstance().get(Calendar.YEAR),
            )

        // A tap makes her bob in place.
        binding.portrait.setOnClickListener {
            // Taps do nothing while portrait motion is stopped, for example with animations off or
            // the portrait off screen.
            if (breathing == null) return@setOnClickListener
            poke?.cancel()
            // The first keyframe starts from the current pokePhase, so a tap during a bob
            // continues from where she is. Over 900 ms the value peaks at 1 at 162 ms, dips to
            // -0.32 at 387 ms, then settles through 0.14 and -0.05 to 0 at 900 ms.
            val keyframes =
                arrayOf(
                    Keyframe.ofFloat(0f, pokePhase),
                    Keyframe.ofFloat(0.18f, 1f),
                    Keyframe.ofFloat(0.43f, -0.32f),
                    Keyframe.ofFloat(0.66f, 0.14f),
                    Keyframe.ofFloat(0.84f, -0.05f),
                    Keyframe.ofFloat(1f, 0f),
                )
            // Each keyframe's interpolator eases the segment leading into it; the overall
            // interpolator is linear, so the keyframe fractions alone set the timing.
            keyframes.forEach { it.interpolator = AccelerateDecelerateInterpolator() }
            poke =
                ValueAnimator
                    .ofPropertyValuesHolder(
                        PropertyValuesHolder.ofKeyframe("poke", *keyframes),
                    ).apply {
                        duration = 900L
                        interpolator = LinearInterpolator()
                        addUpdateListener {
                            pokePhase = it.animatedValue as Float
                            applyPortraitMotion()
                        }
                        addListener(
                            object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    // Cancelling an old poke also runs this, so it clears the
                                    // field only if that animator is still the current one.
                                    if (poke == animation) poke = null
                                }
                            },
                        )
                        start()
                    }
        }

        binding.snowButton.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            // Ignore taps that come within 900 ms of the last accepted one.
            if (now - lastSnow < 900L) return@setOnClickListener
            lastSnow = now
            snowCount++
            if (snowCount > 0) {
                binding.snowReply.setText(R.string.author_reply)
            }
            // Snow needs the same conditions as portrait motion; the check on the snow view itself
            // follows.
            if (isAttachedToWindow &&
                hostActive &&
                windowVisibility == VISIBLE &&
                Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
            ) {
                // Any running fall is stopped before a new one starts, so repeated taps restart
                // the snowfall instead of stacking it.
                snow.stop()
                if (snow.isAttachedToWindow && snow.isShown && animationsEnabled(snow.context)) {
                    snow.progress = 0f
                    val density = snow.resources.displayMetrics.density
                    // Sixteen flakes, each built from a 0 to 1 value, a size of 4 to 8 dp in
                    // pixels, an offset of -40 to +40 dp in pixels, and a value from 0 to 0.15.
                    snow.flakes =
                        List(16) {
                            AuthorSnowView.Flake(
                                Random.nextFloat(),
                                (Random.nextFloat() * 4 + 4) * density,
                                (Random.nextFloat() - 0.5f) * 80 * density,
                                Random.nextFloat() * 0.15f,
                            )
                        }
                    val animator =
                        ValueAnimator.ofFloat(0f, 1f).apply {
                            duration = 3_800L
                            interpolator = LinearInterpolator()
                            addUpdateListener {
                                snow.progress = it.animatedValue as Float
                                snow.invalidate()
                            }
                            addListener(
                                object : AnimatorListenerAdapter() {
                                    override fun onAnimationEnd(animation: Animator) {
                                        // At the end the flakes are cleared and the view redrawn,
                                        // so nothing is left on screen after the 3.8 s fall.
                                        snow.animator = null
                                        snow.flakes = emptyList()
                                        snow.invalidate()
                                    }
                                },
                            )
                        }
                    // The animator is stored on the snow view, whose stop() is called on detach
                    // and whenever motion becomes ineligible.
                    snow.animator = animator
                    animator.start()
                }
            }
        }

        // A layout change can move the portrait on or off screen, which changes its visible
        // rectangle.
        binding.portrait.addOnLayoutChangeListener(
            View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateMotion() },
        )
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        context.contentResolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            animationObserver,
        )
        // Asks for insets again after attaching, so the bottom padding listener runs for this
        // window.
        ViewCompat.requestApplyInsets(this)
        updateMotion()
    }

    override fun onDetachedFromWindow() {
        // Unregistering first keeps a late setting change from restarting motion after the
        // animators are stopped.
        context.contentResolver.unregisterContentObserver(animationObserver)
        stopPortrait()
        snow.stop()
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Visibility can be reported while the view is not attached; updateMotion is left to the
        // attach path then.
        if (isAttachedToWindow) updateMotion()
    }

    //region Motion
    private fun startBlink(natural: Boolean) {
        // Any queued blink is dropped, so at most one blink is pending at a time.
        removeCallbacks(nextBlink)
        if (breathing == null) return
        blink =
            ValueAnimator
                .ofFloat(0f, 1f, 0f)
                .apply {
                    duration = BLINK_DURATION_MS
                    addUpdateListener {
                        eyelid = it.animatedValue as Float
                        applyPortraitMotion()
                    }
                    addListener(
                        object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                blink = null
                                // Each finished blink queues the next one at a random interval,
                                // keeping the chain going until stopPortrait breaks it.
                                scheduleBlink(natural = false)
                            }
                        },
                    )
                    start()
                }
    }

    private fun scheduleBlink(natural: Boolean) {
        removeCallbacks(nextBlink)
        if (breathing == null) return
        // The first blink follows shortly after motion starts; later ones come at random intervals.
        postDelayed(
            nextBlink,
            if (natural) 1_600L else Random.nextLong(BLINK_INTERVAL_MIN_MS, BLINK_INTERVAL_MIN_MS + BLINK_INTERVAL_RANGE_MS),
        )
    }

    private fun stopPortrait() {
        removeCallbacks(nextBlink)
        // Listeners are removed first because cancel() fires onAnimationEnd, and breathing is
        // still non-null at that point, so the next blink would be queued again.
        blink?.removeAllListeners()
        blink?.cancel()
        blink = null
        eyelid = 0f
        breathing?.cancel()
        breathing = null
        poke?.cancel()
        poke = null
        swayPhase = 0f
        breathPhase = 0f
        pokePhase = 0f
        // The zeroed phases are pushed to the portrait so she is drawn at rest.
        applyPortraitMotion()
    }

    internal fun updateMotion() {
        val animations =
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
        val windowActive = isAttachedToWindow && hostActive && windowVisibility == VISIBLE
        // The snow is stopped only for system or window reasons; the portrait's own visibility
        // does not affect it.
        if (!animations || !windowActive) snow.stop()
        // Passes overall eligibility and whether any part of the portrait is on screen;
        // needsFrames then decides whether to run motion.
        motion.setAvailability(animations && windowActive, binding.portrait.getGlobalVisibleRect(visibleBounds))
        val visible = motion.needsFrames
        // Breathing is created only once; later calls while it runs leave it untouched.
        if (visible && breathing == null) {
            breathing =
                ValueAnimator.ofFloat(0f, 1f).apply {
                    duration = 12_000L
                    repeatCount = ValueAnimator.INFINITE
                    interpolator = LinearInterpolator()
                    addUpdateListener {
                        val cycle = it.animatedValue as Float
                        swayPhase = cycle
                        // cos(4π·cycle) completes two periods per 12 s cycle, giving two breaths.
                        // For example, cycle 0 gives 0, 0.125 gives 0.5 and 0.25 gives 1 (fully
                        // in, at 3 s).
                        breathPhase = (1f - cos(cycle * 4 * PI).toFloat()) / 2f
                        applyPortraitMotion()
                    }
                    start()
                }
            // The blink chain starts only here, together with breathing, so blinks never run
            // without it.
            scheduleBlink(natural = true)
        } else if (!visible) {
            // Leaving motion stops all portrait animators and resets her pose.
            stopPortrait()
        }
    }

    /**
     * Called from every animator update and from stopPortrait, so the portrait always gets a
     * consistent set of phases.
     */
    private fun applyPortraitMotion() {
        with(binding.portrait) {
            breath = breathPhase
            poke = pokePhase
            sway = swayPhase
            eyelid = this@AuthorAboutView.eyelid
            invalidate()
        }
    }
    //endregion

    private companion object {
        /**
         * One blink lasts 1.2 s. The gap before the next is BLINK_INTERVAL_MIN_MS plus a random
         * part below BLINK_INTERVAL_RANGE_MS.
         */
        const val BLINK_DURATION_MS = 1_200L
        const val BLINK_INTERVAL_MIN_MS = 3_200L
        const val BLINK_INTERVAL_RANGE_MS = 4_200L
    }
}
