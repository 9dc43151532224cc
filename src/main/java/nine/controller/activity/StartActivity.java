/*
 * Launch entry point whose onCreate adds nothing beyond the inherited LaunchActivity behavior.
 */
package nine.controller.activity;

import android.os.Bundle;

import nine.material.common.LaunchActivity;

public class StartActivity extends LaunchActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
