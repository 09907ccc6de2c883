// Stand-in for Material Components' SwitchMaterial: a plain android.widget.Switch with the
// constructor that layout inflation calls. The real library's resources need a newer resource
// compiler and the AppCompat resource tree, which this build does not have.
package com.google.android.material.switchmaterial;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * Extends Switch; the library's class extends SwitchCompat instead.
 */
public class SwitchMaterial extends Switch
{
    public SwitchMaterial(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
