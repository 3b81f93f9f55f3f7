package com.norvinor.assistant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norvinor.assistant.task.ZipInstallTask;

/**
 * Extracts the archive named by the extras ImportFilePath, ExportPath and unZipSize with
 * ZipInstallTask, which closes it when done or cancelled.
 */
public class InstallActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install);
        Intent intent = getIntent();
        new ZipInstallTask(this, intent.getStringExtra("ImportFilePath"), intent.getStringExtra("ExportPath"),
                intent.getLongExtra("unZipSize", 0)).execute();
    }
}
