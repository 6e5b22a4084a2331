/*
 * Shows the app's log lines in a text view, filtered by a radio-group choice and colored by level,
 * with the text built on a background AsyncTask. A filter change, onResume or the clear menu item
 * calls reloadLogs, which reads the logs, cancels any running task and starts a new LoadLogsTask
 * with the current filterLevel and two callbacks. The task reports progress per line to
 * progressCallback and passes the finished text to resultCallback. filterLevel and loadTask are
 * the shared state, so updateFilter must run before reloadLogs for a new choice to apply.
 */
package com.fenrono.libs.logviewer

import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlin.math.min

class LogViewerActivity : AppCompatActivity() {
    private lateinit var text: TextView
    private lateinit var progress: ProgressBar
    // 0 = all lines, 1 = warnings and errors, 2 = errors only
    private var filterLevel = 0
    /**
     * Only the most recent task is kept; it is replaced on each reload and cancelled in onDestroy.
     */
    private var loadTask: LoadLogsTask? = null
    /**
     * Receives lines built so far and the total; for example, 250 of 1000 sets max 1000 and
     * progress 250.
     */
    private val progressCallback = {prcntLoaded: Int, maxLines: Int ->
        progress.max = maxLines
        progress.progress = prcntLoaded
        progress.visibility = View.VISIBLE
    }

    /**
     * Runs on the main thread from onPostExecute, so it can touch the views directly.
     */
    private val resultCallback = {ssb: SpannableStringBuilder ->
        Toast.makeText(this, "Background filtering has been completed",
            Toast.LENGTH_SHORT).show()
        text.text = ssb
        progress.visibility = View.INVISIBLE
    }

    private fun onFilterChanged(group: RadioGroup, checkedId: Int) {
        updateFilter(checkedId)
        reloadLogs()
    }

    fun reloadLogs() {
        val logs = LogUtils.readLogs()
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so only the newest
        // task's text reaches the view.
        loadTask?.cancel(true)
        loadTask = LoadLogsTask(
            filterLevel, resultCallback,
            progressCallback)
        loadTask?.execute(logs)
    }

    /**
     * An unknown id leaves filterLevel unchanged.
     */
    fun updateFilter(rbId: Int) {
        if (rbId == R.id.allRB) {
            filterLevel = 0
        } else if (rbId == R.id.warningsErrorsRB) {
            filterLevel = 1
        } else if (rbId == R.id.errorsRB) {
            filterLevel = 2
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.log_viewer_activity)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        text = findViewById(R.id.text)
        progress = findViewById(R.id.progress)

        val filterView: RadioGroup = findViewById(R.id.filterRG)

        filterView.setOnCheckedChangeListener {RadioGroup, checkedId ->
            onFilterChanged(RadioGroup, checkedId) }
        // Checking the button fires the listener above, which loads the logs once; onResume then
        // reloads, cancelling that first task.
        filterView.check(R.id.allRB)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.log_viewer_activity_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.clear -> {
                // The reload that follows shows "No logs found" if nothing remains.
                LogUtils.clearLogs()
                reloadLogs()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    internal class LoadLogsTask(private val filterLevel: Int,
                                private val onResult: (SpannableStringBuilder) -> Unit,
                                private val progressUpdate: (Int, Int) -> Unit
    ) : AsyncTask<List<String>, Int, SpannableStringBuilder>() {

        override fun doInBackground(vararg params: List<String>): SpannableStringBuilder {
            val logLines = params[0]
            val textToDisplay = SpannableStringBuilder()

            val filteredLogs = when (filterLevel) {
                // The level tags are matched anywhere in the line, not only at a fixed position.
                1 -> logLines.filter {line -> ((line.contains("E/")) || (line.contains("W/")))}
                2 -> logLines.filter {line -> line.contains("E/")}
                else -> logLines
            }

            if (filteredLogs.isEmpty()) {
                textToDisplay.append("No logs found")
                return textToDisplay
            }

            // Caps the output at 1000 lines; with 5000 filtered lines, only the last 1000 are
            // shown.
            val maxLines = min(1000, filteredLogs.size)

            // Newest lines first
            for (l in 1..maxLines) {
                val from = textToDisplay.length
                // l = 1 takes the last element, so the end of the list is displayed first.
                val logLine = filteredLogs[filteredLogs.size - l]

                textToDisplay.append(logLine)

                // The span covers only the line, not the newline added after it; "E/" wins when a
                // line contains both tags.
                textToDisplay.setSpan(
                    when {
                        logLine.contains("E/") -> ForegroundColorSpan(Color.RED)
                        logLine.contains("W/") -> ForegroundColorSpan(Color.MAGENTA)
                        else -> ForegroundColorSpan(Color.BLACK)
                    },
                    from,
                    textToDisplay.length,
                    0
                )

                textToDisplay.append("\n")

                publishProgress(l, maxLines)
            }
            return textToDisplay
        }

        override fun onPostExecute(result: SpannableStringBuilder) {
            super.onPostExecute(result)
            onResult(result)
        }

        override fun onProgressUpdate(vararg values: Int?) {
            super.onProgressUpdate(*values)
            // Missing values become 0 so the callback always receives two ints.
            progressUpdate(values[0] ?: 0, values[1] ?: 0)
        }
    }

    override fun onResume() {
        super.onResume()
        reloadLogs()
    }

    override fun onDestroy() {
        loadTask?.cancel(true)
        loadTask = null
        super.onDestroy()
    }
}
