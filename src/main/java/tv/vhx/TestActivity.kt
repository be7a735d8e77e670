/*
 * Empty AppCompatActivity subclass that adds no behavior of its own.
 */
package tv.vhx

import androidx.appcompat.app.AppCompatActivity

class TestActivity : AppCompatActivity()
