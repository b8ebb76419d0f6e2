/*
 * Base screen with a toolbar, a grid menu and a banner image. Subclasses supply the menu items and
 * set up the banner. onCreate sends each grid tap to onClickMenu with the tapped item and its
 * position.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.widget.GridView
import android.widget.ImageView
import com.lorvizo.trackingm.core.mvp.presenter.Presenter
import com.lorvizo.trackingm.push.core.mvp.presenter.PushPresenter
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.adapter.GridViewCustomAdapter

abstract class BaseMenuActivity<P1 : Presenter, P2 : PushPresenter> : PairPresenterActivity<P1, P2>(),
    GridViewCustomAdapter.OnClickMenuListener {

    protected var grisViewCustomeAdapter: GridViewCustomAdapter? = null

    /**
     * setupGridMenu and initBanner run inside this method. In a subclass they therefore run before
     * any code after its super.onCreate call, and cannot rely on state set there.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_menu)


        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The navigation icon behaves like the back button.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }

        val grisViewCustomeAdapter = GridViewCustomAdapter(this, setupGridMenu())
        findViewById<GridView>(R.id.gv_menu).adapter = grisViewCustomeAdapter
        findViewById<GridView>(R.id.gv_menu).setOnItemClickListener { adapterView, view, position, id ->
            val sel = findViewById<GridView>(R.id.gv_menu).getItemAtPosition(position)
            this.onClickMenu(sel as GridViewCustomAdapter.GridMenu, position)
        }


        //set banner
        val banner = findViewById<ImageView>(R.id.banner)
        initBanner(banner)
    }

    /**
     * Subclasses must override this; otherwise any tap on a menu item throws.
     */
    override fun onClickMenu(gridMenu: GridViewCustomAdapter.GridMenu, position: Int) {
        throw UnsupportedOperationException("not implemented")
    }

    protected abstract fun setupGridMenu(): List<GridViewCustomAdapter.GridMenu>

    protected abstract fun initBanner(banner: ImageView)

}
