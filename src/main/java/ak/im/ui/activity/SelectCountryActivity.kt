/*
 * Shows a searchable, alphabetised list of countries with their dialling codes and returns the one
 * tapped to the calling activity. Countries are built once from the app config's list, sorted by
 * pinyin, and copied into a second list that the adapter shows. Search events rewrite that second
 * list in place and refresh the adapter, while the side bar jumps the list to the tapped letter. A
 * tap sends back the name and the code without its plus sign.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.module.CountryModel
import ak.im.sdk.manager.AppConfigManager
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.CountryAdapter
import ak.im.ui.view.SideBar
import im.utils.Log
import im.utils.PinYinUtil

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import app.ids.DimenRes
import app.ids.LayoutRes
import res.StringRes
import app.ids.ViewIds

import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import app.util.ViewUtils
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

class SelectCountryActivity : SwipeBackActivity() {

    private var adapter: CountryAdapter? = null
    private var titleBackView: TextView? = null
    /**
     * Full sorted set of countries; search always filters from this list, so earlier filters never
     * narrow later ones.
     */
    private val allCountries = mutableListOf<CountryModel>()
    /**
     * The exact list object handed to the adapter, so it must be edited in place rather than
     * replaced.
     */
    private var displayedCountries: MutableList<CountryModel>? = null
    private var countryComparator: CountryComparator? = null
    companion object {
        private val TAG = "SelectCountryActivity"
    }

    /**
     * Each config entry gives the name at index 0 and the dialling code at index 1; a name whose
     * pinyin is "Zhongguo" gets first letter "Z".
     */
    private fun initCountryList() {
        for (item in AppConfigManager.getInstance().currentLanguageCountryList) {
            val name = (item[0] as String).trim()
            // 电话区号带+号
            val phoneNumber = "+" + item[1]
            val country = CountryModel(name, phoneNumber)

            country.setCountryNamePinYin(PinYinUtil.getPingYin(name))
            val countryNamePinYin = country.getCountryNamePinYin()
            if (countryNamePinYin != null) {
                val tempPinyin = countryNamePinYin.substring(0, 1).toUpperCase()
                country.setCountryNameFirstLetter(tempPinyin)
            } else {
                Log.w(TAG, "check error pin yin:$countryNamePinYin")
                // Entries without pinyin are filed under "#", which the sort puts last.
                country.setCountryNameFirstLetter("#")
            }
            allCountries.add(country)
        }
        allCountries.sortWith(Comparator { o1, o2 -> this@SelectCountryActivity.compareCountries(o1, o2) })
    }

    /**
     * "@" entries sort first and "#" entries last; the rest sort by pinyin. Entries with null
     * pinyin always carry "#", so they return before reaching the non-null assertions.
     */
    private fun compareCountries(o1: CountryModel, o2: CountryModel): Int {
        return if ("@" == o1.getCountryNameFirstLetter() || "#" == o2.getCountryNameFirstLetter()) {
            -1
        } else if ("#" == o1.getCountryNameFirstLetter() || "@" == o2.getCountryNameFirstLetter()) {
            1
        } else {
            o1.getCountryNamePinYin()!!.compareTo(o2.getCountryNamePinYin()!!)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate and setContentView, since window features cannot be
        // requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.country_selector_activity)
        //搜索栏
        val searchIV = findViewById<ImageView>(ViewIds.iv_1)
        if (searchIV.layoutParams is RelativeLayout.LayoutParams) {
            (searchIV.layoutParams as RelativeLayout.LayoutParams).leftMargin =
                searchIV.resources.getDimensionPixelSize(DimenRes.search_bar_iv_ml2)
        }
        ViewUtils.gone(findViewById<ImageView>(ViewIds.iv_1))
        findViewById<SideBar>(ViewIds.sidebar).setTextView(findViewById(ViewIds.alphabeticTxt))
        val search = findViewById<ClearEditText>(ViewIds.search_text)
        search.hint = getString(StringRes.search_country)
        // Enables the search field one second after creation, delivered on the main thread.
        clickDispoable = Flowable.timer(1000, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe { search.isEnabled = true }
        //search input listener
        RxTextView.afterTextChangeEvents(search)
                .throttleLast(300,TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe{
                    //不区分大小写
                    val searchStr = it.view().text.toString().trim().toLowerCase()
                    // Matches the term against name, pinyin or dialling code; typing "86" finds
                    // the country whose code is "+86".
                    val tempFilter = allCountries.filter { country->
                        country.countryName.toLowerCase().contains(searchStr) || country.countryNamePinYin.toLowerCase().contains(searchStr) || country.countryNumber.toLowerCase().contains(searchStr)
                    }
                    // The safe call skips events that arrive before the list is built further down
                    // in onCreate.
                    displayedCountries?.apply {
                        clear()
                        addAll(tempFilter)
                        adapter?.apply { notifyDataSetChanged() }
                    }
                }

        titleBackView = findViewById(ViewIds.tv_title_back)
        titleBackView!!.setOnClickListener{ finish() }
        initCountryList()
        countryComparator = CountryComparator()
        // A copy, so filtering never removes items from allCountries.
        displayedCountries = allCountries.toMutableList()
        adapter = CountryAdapter(context, displayedCountries!!)
        findViewById<ListView>(ViewIds.countryList).adapter = adapter

        findViewById<SideBar>(ViewIds.sidebar).setOnTouchingLetterChangedListener { s ->
            val position = adapter!!.getPositionForSection(s[0].code)
            if (position != -1) {
                findViewById<ListView>(ViewIds.countryList).setSelection(position)
            }
        }

        findViewById<ListView>(ViewIds.countryList).setOnItemClickListener { _, _, position, _ ->
            val countryNumber = displayedCountries!![position].getCountryNumber()
            val countryName = displayedCountries!![position].getCountryName()
            Log.d(TAG, "countryName :$countryName countryNumber :$countryNumber")

            val intent = Intent()
            intent.putExtra("countryName", countryName)
            // The number extra is added only when the name is longer than one character; "+86" is
            // sent as "86" by dropping the first character.
            if (countryName.length > 1) {
                //去掉+号
                intent.putExtra("countryNumber", countryNumber.substring(1))
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        // The header shows the country already set in the config, with a plus sign added to its
        // code.
        val countryCode = AppConfigManager.getInstance().countryCode
        findViewById<TextView>(ViewIds.selectedCountryName).text =
            AKApplication.getCountryName(countryCode)
        findViewById<TextView>(ViewIds.selectedCountryCode).text = "+$countryCode"
    }

    /**
     * Applies the same order as compareCountries, built as a standalone Comparator object.
     */
    inner class CountryComparator : Comparator<CountryModel> {
        override fun compare(o1: CountryModel, o2: CountryModel): Int {
            return if ("@" == o1.getCountryNameFirstLetter() || "#" == o2.getCountryNameFirstLetter()) {
                -1
            } else if ("#" == o1.getCountryNameFirstLetter() || "@" == o2.getCountryNameFirstLetter()) {
                1
            } else {
                o1.getCountryNamePinYin()!!.compareTo(o2.getCountryNamePinYin()!!)
            }
        }
    }
}
