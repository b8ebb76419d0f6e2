/*
 * Plays the splash sequence and then hands over to the login screen. Five circle images start
 * their own alpha animations together in onCreate. Only the listener on the last one drives what
 * follows, so its timing decides when the circles disappear. The logo then fades in, and when that
 * fade ends LoginActivity starts and this activity finishes.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView

import com.selrivio.trackingm.engine.R

class LogoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logo)
        val circle0 = findViewById<ImageView>(R.id.elipce0)
        val animation0 = AnimationUtils.loadAnimation(this, R.anim.alpha0)
        circle0.startAnimation(animation0)
        val circle1 = findViewById<ImageView>(R.id.elipce1)
        val animation1 = AnimationUtils.loadAnimation(this, R.anim.alpha1)
        circle1.startAnimation(animation1)
        val circle2 = findViewById<ImageView>(R.id.elipce2)
        val animation2 = AnimationUtils.loadAnimation(this, R.anim.alpha2)
        circle2.startAnimation(animation2)
        val circle3 = findViewById<ImageView>(R.id.elipce3)
        val animation3 = AnimationUtils.loadAnimation(this, R.anim.alpha3)
        circle3.startAnimation(animation3)
        val circle4 = findViewById<ImageView>(R.id.elipce4)
        val animation4 = AnimationUtils.loadAnimation(this, R.anim.alpha4)
        // The listener is attached before circle4 starts at the end of onCreate, so its end
        // callback fires for this run.
        animation4.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                // All five circles are hidden as soon as the last animation ends, whether or not
                // the other animations are still running.
                findViewById<ImageView>(R.id.elipce0).visibility = View.GONE
                findViewById<ImageView>(R.id.elipce1).visibility = View.GONE
                findViewById<ImageView>(R.id.elipce2).visibility = View.GONE
                findViewById<ImageView>(R.id.elipce3).visibility = View.GONE
                findViewById<ImageView>(R.id.elipce4).visibility = View.GONE
                val aLogoAlpha = AnimationUtils.loadAnimation(this@LogoActivity, R.anim.alpha)
                aLogoAlpha.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                        // Visibility is set here, as the fade begins, rather than before the
                        // circle phase is over.
                        findViewById<ImageView>(R.id.logo).visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animation) {
                        val newIntent = Intent(this@LogoActivity, LoginActivity::class.java)
                        startActivity(newIntent)
                        // finish takes the splash off the back stack, so pressing Back on the
                        // login screen does not replay it.
                        finish()
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })
                findViewById<ImageView>(R.id.logo).startAnimation(aLogoAlpha)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        circle4.startAnimation(animation4)
    }
}
