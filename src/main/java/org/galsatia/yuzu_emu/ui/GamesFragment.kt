/*
 * The games list of the front end's home screen. Tapping a game starts it through GameEngine, which
 * picks the engine (GamesFragmentExternalSyntheticLambda8 case 0); holding it opens the game's properties.
 */
package org.galsatia.yuzu_emu.ui

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dev.lichii.android.R
import kotlinx.coroutines.launch
import org.galsatia.yuzu_emu.databinding.FragmentGamesBinding
import org.galsatia.yuzu_emu.model.Game
import org.galsatia.yuzu_emu.model.GamesViewModel
import org.galsatia.yuzu_emu.ui.main.MainActivity

class GamesFragment : Fragment() {
    private var _binding: FragmentGamesBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that span throws.
     */
    val binding get() = _binding!!
    /**
     * Lazy, because requireContext is not available while the fragment is being constructed.
     */
    val preferences: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(requireContext()) }
    val gameAdapter = GameAdapter()
    /**
     * Shared with the activity, so the folders and games are the same ones other screens see.
     */
    private val gamesViewModel: GamesViewModel by activityViewModels()
    /** -1 keeps the library's order; 0 and 1 sort by last played or added (newest first). */
    var currentFilter = -1
    /** Set while the user is away granting all-files access; the folders are scanned again on return. */
    var awaitingAllFilesAccess = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentGamesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        GamesFragmentApplyGridGamesBinding1(this, 0).invoke()
        // The folders' games are read in place, which takes all-files access: ask until it is given or dismissed.
        if (gamesViewModel.folders.value.isNotEmpty() && !Environment.isExternalStorageManager()
            && !preferences.getBoolean("ExeFSAccessPromptDismissed", false))
            // The prompt comes back on every view creation until access is granted or the
            // dismissal flag is saved; the two buttons get cases 0 and 1 of the same listener.
            MaterialAlertDialogBuilder(requireContext()).setMessage(R.string.home_the_app_needs_all_files)
                .setPositiveButton(R.string.home_allow_file_access, GamesFragmentExternalSyntheticLambda6(this, 0))
                .setNegativeButton(android.R.string.cancel, GamesFragmentExternalSyntheticLambda6(this, 1)).show()
        viewLifecycleOwner.lifecycleScope.launch {
            gamesViewModel.games.collect { games ->
                val sorted = if (currentFilter < 0) games else games.sortedWith(GamesFragmentFilterAndSearchInlinedSortedByDescending1(this@GamesFragment, currentFilter))
                gameAdapter.submit(sorted)
                binding.noticeText.visibility = if (games.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (awaitingAllFilesAccess) {
            // The flag is cleared before the rescan, so a later resume does not scan again.
            awaitingAllFilesAccess = false
            lifecycleScope.launch { gamesViewModel.reloadGames() }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding lets the old view be freed while the fragment itself lives on.
        _binding = null
    }

    /** 0 and 1 grid, 2 list, 3 carousel (landscape only). */
    fun getCurrentViewType() = preferences.getInt("GamesViewType", 0)

    inner class GameAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // Every position reports this value as its view type, while onCreateViewHolder builds the
        // same TextView for any type.
        var viewType = 0
        private var games = emptyList<Game>()

        @SuppressLint("NotifyDataSetChanged")
        fun submit(list: List<Game>) {
            games = list
            // The whole list is replaced, so every row is redrawn.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            TextView(parent.context).apply {
                // 16 dp in pixels: at a density of 2.75, that is 44 px.
                val pad = (16 * resources.displayMetrics.density).toInt()
                setPadding(pad, pad, pad, pad)
                isFocusable = true
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving full-width rows of natural
                // height.
                layoutParams = RecyclerView.LayoutParams(-1, -2)
            }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val game = games[position]
            (holder.itemView as TextView).apply {
                text = game.title
                // The listener gets a copy of the list as it was at bind time, plus this row's
                // position, with case 0.
                setOnClickListener { GamesFragmentExternalSyntheticLambda8(this@GamesFragment, 0, ArrayList(games)).onClick(null, position) }
                setOnLongClickListener {
                    // The game goes under "game", the key GamePropertiesFragmentArgs reads.
                    findNavController().navigate(MainActivity.PROPERTIES, bundleOf("game" to game))
                    // Returning true consumes the long press, so no click follows it.
                    true
                }
            }
        }

        override fun getItemViewType(position: Int) = viewType
        override fun getItemCount() = games.size
    }
}

/** The games list's RecyclerView; as a carousel it snaps each game to the centre. */
class CarouselRecyclerView(context: android.content.Context, attrs: android.util.AttributeSet?) : RecyclerView(context, attrs) {
    private val snap = androidx.recyclerview.widget.LinearSnapHelper()

    /**
     * Passing null detaches the snap helper, which turns off centring.
     */
    fun setupCarousel(enabled: Boolean) = snap.attachToRecyclerView(if (enabled) this else null)
}
