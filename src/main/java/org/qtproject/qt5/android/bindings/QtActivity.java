package org.qtproject.qt5.android.bindings;

/**
 * The launcher: the Qt program's main screen.
 */
public class QtActivity extends BaseActivity
{
}
