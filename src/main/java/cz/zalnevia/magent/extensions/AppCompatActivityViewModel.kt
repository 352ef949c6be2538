/*
 * Declares a ViewModel subclass with no state or methods of its own.
 */
package cz.zalnevia.magent.extensions

import androidx.lifecycle.ViewModel

class AppCompatActivityViewModel : ViewModel()
