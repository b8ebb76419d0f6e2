/*
 * Plays a splash sequence in which five ellipse images each run their own alpha animation, all
 * started together. When the fifth one ends, every ellipse is hidden and the logo fades in. The
 * end of the logo animation opens LoginActivity and finishes this screen, so pressing back from
 * the login screen does not return to the splash. No timer is involved, because each step is
 * chained through animation-end callbacks.
 */
package com.selrivio.zain.bisalameh.ui.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView

import com.selrivio.zain.bisalameh.R

class LogoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logo)

        val elipse0Anim = AnimationUtils.loadAnimation(this, R.anim.alpha0)
        val elipse1Anim = AnimationUtils.loadAnimation(this, R.anim.alpha1)
        val elipse2Anim = AnimationUtils.loadAnimation(this, R.anim.alpha2)
        val elipse3Anim = AnimationUtils.loadAnimation(this, R.anim.alpha3)
        val elipse4Anim = AnimationUtils.loadAnimation(this, R.anim.alpha4)

        // When the last ellipse finishes, hide all ellipses and fade in the logo
        elipse4Anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            // Only the fifth animation has a listener, so the hand-off waits on its end alone; the
            // other four may still be running or already done, and are hidden here either way.
            override fun onAnimationEnd(animation: Animation) {
                findViewById<ImageView>(R.id.elipce4).visibility = View.GONE
                findViewById<ImageView>(R.id.elipce0).visibility = View.GONE
                findViewById<ImageView>(R.id.elipce1).visibility = View.GONE
                findViewById<ImageView>(R.id.elipce2).visibility = View.GONE
                findViewById<ImageView>(R.id.elipce3).visibility = View.GONE

                val logoAnim = AnimationUtils.loadAnimation(this@LogoActivity, R.anim.alpha)
                logoAnim.setAnimationListener(object : Animation.AnimationListener {
                    // Made visible as the fade begins, so the logo's first shown frame is the
                    // animated one.
                    override fun onAnimationStart(animation: Animation) {
                        findViewById<ImageView>(R.id.logo).visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animation) {
                        startActivity(Intent(this@LogoActivity, LoginActivity::class.java))
                        // Removes the splash from the back stack once the login screen is
                        // launched.
                        finish()
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })
                findViewById<ImageView>(R.id.logo).startAnimation(logoAnim)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        findViewById<ImageView>(R.id.elipce0).startAnimation(elipse0Anim)
        findViewById<ImageView>(R.id.elipce1).startAnimation(elipse1Anim)
        findViewById<ImageView>(R.id.elipce2).startAnimation(elipse2Anim)
        findViewById<ImageView>(R.id.elipce3).startAnimation(elipse3Anim)
        findViewById<ImageView>(R.id.elipce4).startAnimation(elipse4Anim)

    }

}
