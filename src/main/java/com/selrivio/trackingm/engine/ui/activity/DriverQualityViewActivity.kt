/*
 * Shows a driver quality report received from DriverQualityActivity as a text rating plus an
 * animated bar chart. Five values each become one colored bar, built through createBar and drawn
 * once in onCreate: the counts of speeding, dangerous maneuver and sharp acceleration events, and
 * the night and city driving percents.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.db.chart.model.Bar
import com.db.chart.model.BarSet
import com.db.chart.view.AxisController
import com.db.chart.view.animation.Animation
import com.db.chart.view.animation.easing.ElasticEase
import com.lorvizo.trackingm.core.mvp.model.data.result.DriverQualityResult
import com.selrivio.trackingm.engine.R

import kotlinx.android.synthetic.main.activity_driver_quality_view.*

import org.slf4j.LoggerFactory

class DriverQualityViewActivity : AppCompatActivity() {

    private val logger = LoggerFactory.getLogger(DriverQualityViewActivity::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver_quality_view)

        setSupportActionBar(toolbar)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        toolbar.setNavigationOnClickListener({
            onBackPressed()
        })

        val dm = resources.displayMetrics
        // Read under the same key that DriverQualityActivity uses when it starts this screen.
        val quality = intent.getParcelableExtra<DriverQualityResult>("driverQuality")

        general_rate_value.setText(getRate(quality.qualityDrivers.toInt()))

        val set = BarSet()
        // A missing event list counts as zero, which gives an empty bar.
        set.addBar(createBar(R.color.speed_over_120_km_per_h, quality.speed?.size ?: 0))
        set.addBar(createBar(R.color.dangerous_maneuvers, quality.crit?.size ?: 0))
        set.addBar(createBar(R.color.sharp_accelerations, quality.acc?.size ?: 0))
        // Percents are truncated to whole numbers, so 37.8 is shown as 37.
        set.addBar(createBar(R.color.night_driving_percent, quality.nightPercent.toInt()))
        set.addBar(createBar(R.color.city_driving_percent, quality.citySpeedPercent.toInt()))

        graph.addData(set)
        // The chart scale runs from 0 to 50 with a step of 1, or up to the highest bar when one is
        // above 50 (a percent up to 100, or an event count), so every bar fits.
        graph.setAxisBorderValues(0, maxOf(50, set.entries.maxOf { it.value.toInt() }), 1)
        graph.setXAxis(false)
        graph.setYAxis(false)
        graph.setYLabels(AxisController.LabelPosition.NONE)
        graph.setXLabels(AxisController.LabelPosition.INSIDE)
        // The bar spacing is 50 dp converted to pixels, e.g. 100 px at a density of 2.0.
        graph.setBarSpacing(50 * dm.density)
        graph.show(Animation().setEasing(ElasticEase()))
    }

    private fun createBar(resColorId: Int, value: Int): Bar {
        // The label pads the value with spaces, and the value is converted to float for the bar
        // height, so 7 gives the label " 7 " and a height of 7.0.
        val bar = Bar(" %d ".format(value), (value * 1.0).toFloat())
        bar.color = resources.getColor(resColorId)
        return bar
    }

    private fun createBar(resColorId: Int, value: Float): Bar {
        val bar = Bar(" %.2f ".format(value), value)
        bar.color = resources.getColor(resColorId)
        return bar
    }

    /**
     * Maps rating code 1, 2 or 3 to good, medium or bad; any other code, such as 0, also gives
     * bad.
     */
    private fun getRate(driverQuality: Int): Int {
        return when (driverQuality) {
            1 -> R.string.good
            2 -> R.string.medium
            3 -> R.string.bad
            else -> {
                R.string.bad
            }
        }
    }
}
