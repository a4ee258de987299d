/*
 * Lets the user edit one region string: the caller's "location" extra fills the field, confirming
 * returns the trimmed text under the same key with RESULT_OK, and back finishes with no result
 * set.
 */
package ak.im.ui.activity

import ak.im.R
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.EditText

/**
 * The user's region ("location" in and out): shown for editing, handed back on confirm.
 */
class LocationProvinceActivity : SlideBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_province)
        findViewById<View>(R.id.tv_title_back).setOnClickListener { finish() }
        val location = findViewById<EditText>(R.id.et_location)
        // A missing extra leaves the field empty instead of showing null.
        location.setText(intent.getStringExtra("location") ?: "")
        findViewById<View>(R.id.btn).setOnClickListener {
            setResult(RESULT_OK, Intent().putExtra("location", location.text.toString().trim()))
            finish()
        }
    }
}
