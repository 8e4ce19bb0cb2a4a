package in.co.selrivio.checklistadfree;

import android.os.Bundle;

/**
 * An activity that adds a new task: the edit screen with no row yet, whose save inserts the task
 * and arms its reminder.
 */
public class NewTaskActivity extends EditTaskActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No id (0), no title and no reminder time yet.
        getIntent().putExtra("title", "").putExtra("mills", (String) null);
        // The extras have to be set before super.onCreate, which reads them from this intent.
        super.onCreate(savedInstanceState);
        layout_title.setText("New Task");
    }
}
