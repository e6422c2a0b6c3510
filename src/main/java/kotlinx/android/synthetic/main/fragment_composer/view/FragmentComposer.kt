package kotlinx.android.synthetic.main.fragment_composer.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import su.lanravio.sleepingsounds.R

// View accessors of layout fragment_composer, as Kotlin Android Extensions would generate them.

val View.listChild: RecyclerView get() = findViewById(R.id.listChild)
val View.listNature: RecyclerView get() = findViewById(R.id.listNature)
val View.listAnimals: RecyclerView get() = findViewById(R.id.listAnimals)
val View.listIndustrial: RecyclerView get() = findViewById(R.id.listIndustrial)
