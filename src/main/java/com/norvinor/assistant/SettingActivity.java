/*
 * Shows two switches that start from the stored values and write each change straight back. Silent
 * install is kept through ThemeUtils, and ApkInstaller reads it again on each install or
 * uninstall. The delete confirmation goes through AppSettings, whose preferences are set up when
 * the process starts.
 */
package com.norvinor.assistant;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.norvinor.assistant.util.AppSettings;
import com.norvinor.assistant.util.ThemeUtils;

/**
 * 设置: silent install and the confirmation before a delete.
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Switch silentInstall = findViewById(R.id.silent_install);
        // The value is set before the listener is attached, so loading the stored value does not
        // write it back.
        silentInstall.setChecked(ThemeUtils.isSilentInstallEnabled(this));
        silentInstall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ThemeUtils.setSilentInstallEnabled(SettingActivity.this, isChecked);
            }
        });
        Switch deleteConfirm = findViewById(R.id.delete_confirm);
        deleteConfirm.setChecked(AppSettings.isDeleteConfirmEnabled());
        deleteConfirm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setDeleteConfirmEnabled(isChecked);
            }
        });
    }
}
