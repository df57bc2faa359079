/*
 * Shows a diagnostic-log prompt whose buttons delete or upload logs through the shared
 * DiagnosticViewModel keyed "diagnostic". Delete first opens a confirm step. Confirming delete, or
 * choosing upload, sets RESULT_OK and finishes. While resumed, the screen sets the view model's
 * key lock and disables the status bar, and it undoes both on pause. Key releases close the screen
 * and long presses are passed on as a power-key long press, unless the lock value is true.
 */
package com.prinodex.commonservice.ui.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.prinodex.commonservice.R
import com.prinodex.commonservice.model.vm.DiagnosticViewModel
import com.prinodex.commonservice.model.vm.shareViewModels
import com.prinodex.commonservice.utils.StatusBarUtil

import java.io.DataOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DiagnosticAttentionActivity : FragmentActivity() {

    private val viewModel by shareViewModels<DiagnosticViewModel>("diagnostic")

    private var btnDelete: Button? = null
    private var btnUpload: Button? = null
    private var btnOk: Button? = null
    private var btnCancel: Button? = null
    private var textChecking: TextView? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.fragment_diagnostic_attention)

        btnDelete = findViewById<View>(R.id.btn_delete) as Button
        btnUpload = findViewById<View>(R.id.btn_upload) as Button
        btnOk = findViewById<View>(R.id.btn_ok) as Button
        btnCancel = findViewById<View>(R.id.btn_cancel) as Button
        textChecking = findViewById<View>(R.id.text_checking) as TextView
        val status = viewModel.status.value
        // In the ATTENTION_LATER state only ok is shown, and it cancels through the view model and
        // closes without setting a result. Comparing the enum name as a string also copes with a
        // null status, which skips this branch.
        if (status?.diagnosticUploadStatus?.name == "ATTENTION_LATER") {
            btnDelete?.visibility = GONE
            btnUpload?.visibility = GONE
            btnCancel?.visibility = GONE
            btnOk?.apply {
                visibility = VISIBLE
                setOnClickListener {
                    viewModel.onCancel()
                    this@DiagnosticAttentionActivity.finish()
                }
            }
        }


        // Delete does not act at once: it hides delete and upload, shows cancel and ok, and swaps
        // the prompt to the delete warning.
        btnDelete?.setOnClickListener {
            it.visibility = GONE
            btnUpload?.visibility = GONE

            btnCancel?.apply {
                visibility = VISIBLE
                setOnClickListener { c ->
                    c.visibility = GONE
                    btnOk?.visibility = GONE
                    // Here it is the delete button captured by the outer listener, so cancel
                    // brings delete and upload back and restores the 24-hour text.
                    it.visibility = VISIBLE
                    btnUpload?.visibility = VISIBLE
                    textChecking?.text = getString(R.string.attention_24h)
                }
            }

            btnOk?.apply {
                visibility = VISIBLE
                // This replaces any ok listener set in the ATTENTION_LATER branch, so once delete
                // has been pressed, ok deletes the logs instead of cancelling.
                setOnClickListener {
                    viewModel.deleteLog()
                    viewModel.resetStatus(false)
                    setResult(RESULT_OK)
                    finish()
                }
            }

            textChecking?.text = getString(R.string.attention_delete)
        }
        btnUpload?.setOnClickListener {
            viewModel.uploadNow()
            setResult(RESULT_OK)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.lockKey(true)
        StatusBarUtil.setStatusBarDisable(true)
    }

    override fun onPause() {
        super.onPause()
        viewModel.lockKey(false)
        StatusBarUtil.setStatusBarDisable(false)
    }

    /**
     * Every key is tracked, so holding it reaches onKeyLongPress. Super is never called, so the
     * activity's default key-down handling is skipped for every key.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        event?.startTracking()
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // A null lock value counts as unlocked; when locked, every key release is consumed and the
        // screen stays open.
        val lockKey = viewModel.lockKey.value ?: false
        if (lockKey) {
            return true
        }

        finish()
        return false
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        val lockKey = viewModel.lockKey.value ?: false
        if (lockKey) {
            return true
        }

        // Writes the command to a sh process on the IO dispatcher so the main thread does not wait
        // for the process to start; the process itself is never waited on.
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                val cmd = "input keyevent --longpress 26" // input keyevent --longpress 26 模拟长按开关机键

                val process = Runtime.getRuntime().exec("sh")
                val dos = DataOutputStream(process.outputStream)
                dos.writeBytes(cmd)
                dos.flush()
                dos.close()
            }
        }

        return false
    }
}
