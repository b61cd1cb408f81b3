/*
 * Binds four layout variants of the about screen, each with its own root container and its own
 * widget types behind the same ten named slots. Each constructor stores one variant's views and
 * sets classId to 1, 0, 2 or 3, and getRoot switches on that value to cast rootView back to the
 * variant's root type. Fields are typed only as View or ViewGroup so every variant fits, so a
 * caller must cast a field to the concrete type that matches classId before using widget-specific
 * methods.
 */
package org.galsatia.yuzu_emu.databinding;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

public final class FragmentAboutBinding implements ViewBinding {
    // Selects which of the merged layouts this binding wraps; decides the root view's type
    public final int classId;

    /**
     * Typed as ViewGroup because the roots are a ScrollView, a CoordinatorLayout or a
     * ConstraintLayout.
     */
    public final ViewGroup rootView;

    /**
     * Holds a MaterialButton, MaterialCardView, AppBarLayout or Button, depending on which
     * constructor ran.
     */
    public final View buttonContributors;

    public final View buttonGithub;

    public final View buttonLicenses;

    public final View buttonVersionName;

    public final View buttonYoutube;

    public final View contentAbout;

    public final View imageLogo;

    /**
     * A TextInputLayout in variant 1 and a NestedScrollView in the others; ViewGroup is their
     * common type.
     */
    public final ViewGroup scrollAbout;

    public final View textVersionName;

    /**
     * May be a SwitchMaterial, a MaterialToolbar or a MaterialTextView, so it cannot be treated as
     * a toolbar without checking classId.
     */
    public final View toolbarAbout;

    /**
     * Variant 1, rooted in a ScrollView. Arguments are positional and their order differs from the
     * field order, so the second argument becomes buttonGithub, not buttonContributors.
     */
    public FragmentAboutBinding(
            ScrollView rootView,
            MaterialButton buttonGithub,
            MaterialButton buttonYoutube,
            MaterialButton buttonContributors,
            MaterialAutoCompleteTextView buttonLicenses,
            MaterialAutoCompleteTextView buttonVersionName,
            MaterialAutoCompleteTextView contentAbout,
            TextInputLayout imageLogo,
            TextInputLayout scrollAbout,
            TextInputLayout textVersionName,
            SwitchMaterial toolbarAbout
    ) {
        classId = 1;
        this.rootView = rootView;

        this.buttonGithub = buttonGithub;
        this.buttonYoutube = buttonYoutube;
        this.buttonContributors = buttonContributors;
        this.buttonLicenses = buttonLicenses;
        this.buttonVersionName = buttonVersionName;
        this.contentAbout = contentAbout;
        this.imageLogo = imageLogo;
        this.scrollAbout = scrollAbout;
        this.textVersionName = textVersionName;
        this.toolbarAbout = toolbarAbout;
    }

    /**
     * Variant 0. It shares a CoordinatorLayout root with variant 2, so Java picks between them by
     * the second argument's type: MaterialCardView here, AppBarLayout there.
     */
    public FragmentAboutBinding(
            CoordinatorLayout rootView,
            MaterialCardView buttonContributors,
            MaterialButton buttonGithub,
            MaterialCardView buttonLicenses,
            MaterialCardView buttonVersionName,
            MaterialButton buttonYoutube,
            LinearLayout contentAbout,
            ImageView imageLogo,
            NestedScrollView scrollAbout,
            MaterialTextView textVersionName,
            MaterialToolbar toolbarAbout
    ) {
        classId = 0;
        this.rootView = rootView;

        this.buttonContributors = buttonContributors;
        this.buttonGithub = buttonGithub;
        this.buttonLicenses = buttonLicenses;
        this.buttonVersionName = buttonVersionName;
        this.buttonYoutube = buttonYoutube;
        this.contentAbout = contentAbout;
        this.imageLogo = imageLogo;
        this.scrollAbout = scrollAbout;
        this.textVersionName = textVersionName;
        this.toolbarAbout = toolbarAbout;
    }

    /**
     * Variant 2: imageLogo and textVersionName come last, both as TextInputEditText, and
     * buttonYoutube and contentAbout are RecyclerViews.
     */
    public FragmentAboutBinding(
            CoordinatorLayout rootView,
            AppBarLayout buttonContributors,
            Button buttonLicenses,
            Button buttonVersionName,
            Button buttonGithub,
            RecyclerView buttonYoutube,
            RecyclerView contentAbout,
            NestedScrollView scrollAbout,
            MaterialToolbar toolbarAbout,
            TextInputEditText imageLogo,
            TextInputEditText textVersionName
    ) {
        classId = 2;
        this.rootView = rootView;

        this.buttonContributors = buttonContributors;
        this.buttonLicenses = buttonLicenses;
        this.buttonVersionName = buttonVersionName;
        this.buttonGithub = buttonGithub;
        this.buttonYoutube = buttonYoutube;
        this.contentAbout = contentAbout;
        this.scrollAbout = scrollAbout;
        this.toolbarAbout = toolbarAbout;
        this.imageLogo = imageLogo;
        this.textVersionName = textVersionName;
    }

    /**
     * Variant 3, the only one rooted in a ConstraintLayout; buttonGithub here is a LinearLayout,
     * not a button.
     */
    public FragmentAboutBinding(
            ConstraintLayout rootView,
            Button buttonContributors,
            Button buttonLicenses,
            ExtendedFloatingActionButton buttonVersionName,
            LinearLayout contentAbout,
            ImageView imageLogo,
            LinearLayout buttonGithub,
            NestedScrollView scrollAbout,
            RecyclerView buttonYoutube,
            MaterialTextView textVersionName,
            MaterialTextView toolbarAbout
    ) {
        classId = 3;
        this.rootView = rootView;

        this.buttonContributors = buttonContributors;
        this.buttonLicenses = buttonLicenses;
        this.buttonVersionName = buttonVersionName;
        this.contentAbout = contentAbout;
        this.imageLogo = imageLogo;
        this.buttonGithub = buttonGithub;
        this.scrollAbout = scrollAbout;
        this.buttonYoutube = buttonYoutube;
        this.textVersionName = textVersionName;
        this.toolbarAbout = toolbarAbout;
    }

    @Override
    public View getRoot() {
        // Each cast returns the same object and only asserts its type. Since every constructor
        // pairs classId with the root type it stores, the cast matches that root.
        switch (classId) {
            case 0:
                return (CoordinatorLayout) rootView;
            case 1:
                return (ScrollView) rootView;
            case 2:
                return (CoordinatorLayout) rootView;
            default:
                // The default branch handles classId 3, the only value the constructors set
                // besides 0, 1 and 2.
                return (ConstraintLayout) rootView;
        }
    }
}
