/*
 * Runs a four-page setup wizard in a ViewPager backed by four fixed fragments. The Previous, Next
 * and Cancel buttons share onClickQuickSetupButton, which moves the pager one page at a time,
 * finishes on the last page, or asks before exiting. Each page that is shown is reported as an
 * analytics screen view, using the name at the same index in pageNames. The user can also open
 * InvoiceActivity with request code 4002; a RESULT_OK from it closes the wizard with RESULT_OK as
 * well.
 */
package com.velvilia.smartinvoice.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.invoice.fragments.BusinessDetailsFragment;
import app.invoice.fragments.LogoSetupFragment;
import app.invoice.fragments.SetupCompleteFragment;
import app.invoice.fragments.SetupCurrencyFragment;

import com.velvilia.smartinvoice.GoogleAnalyticsApp;
import com.velvilia.smartinvoice.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;
import java.util.Vector;

public class QuickSetupActivity extends AppCompatActivity
{
    private ViewPager pager;
    private SetupPagerAdapter adapter;
    private Button nextButton;

    private Tracker tracker;
    /**
     * Analytics screen names, one per page, in the same order as the fragments built in
     * setupPager. The two lists must stay aligned, because getCurrentScreenName indexes this array
     * by pager position.
     */
    private final String[] pageNames = {"SetupCurrencyFrag", "SetupInfoFrag", "SetupLogoFrag", "SetupCompleteFrag"};

    private void showExitDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(QuickSetupActivity.this, R.style.AlertDialogTheme);
        builder.setTitle(getString(R.string.quick_setup_exit_title));
        builder.setMessage(getString(R.string.quick_setup_exit_message));
        // Cancel has no listener, so it only dismisses the dialog and the wizard stays open.
        builder.setNegativeButton(getString(R.string.dialog_button_cancel), null);
        builder.setPositiveButton(getString(R.string.dialog_button_exit), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_setup);

        // The tracker is set up before the pager, because setupPager reports the first screen
        // straight away.
        initTracker();
        setupPager();
    }

    private String getCurrentScreenName()
    {
        int currentPage = pager.getCurrentItem();
        return pageNames[currentPage];
    }

    private void initTracker()
    {
        // The cast requires the application object to be a GoogleAnalyticsApp.
        tracker = ((GoogleAnalyticsApp) getApplication()).getTracker();
    }

    private void setupPager()
    {
        pager = (ViewPager) this.findViewById(R.id.setup_pager);
        nextButton = (Button) this.findViewById(R.id.setup_button_next);

        // The fragments are built once here and handed to the adapter, which always returns these
        // same instances by position.
        final List<Fragment> fragments = new Vector<>();
        fragments.add(Fragment.instantiate(this, SetupCurrencyFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, BusinessDetailsFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, LogoSetupFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, SetupCompleteFragment.class.getName()));
        adapter = new SetupPagerAdapter(getSupportFragmentManager(), fragments);
        pager.setAdapter(this.adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                super.onPageSelected(position);
                trackCurrentScreen();
            }
        });
        // Reports page 0 directly, because the listener added above fires only on later page
        // changes.
        trackCurrentScreen();

    }

    private void trackCurrentScreen()
    {
        final String screenName = getCurrentScreenName();

        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Switches the Next button label between finish and next. What the button does is decided by
     * pager position in onClickQuickSetupButton, not by this label.
     */
    public void updateNextButton(boolean isComplete)
    {
        if (isComplete)
        {
            nextButton.setText(getString(R.string.btn_finish));
        }
        else
        {
            nextButton.setText(getString(R.string.btn_next));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 4002 is the request code used in onClickCreateInvoice. A RESULT_OK from the invoice
        // screen also ends the wizard with RESULT_OK. Every other result goes to the superclass.
        if (requestCode == 4002 && resultCode == Activity.RESULT_OK)
        {
            setResult(Activity.RESULT_OK);
            finish();
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onClickCreateInvoice(View view)
    {
        final Intent invoiceIntent = new Intent(QuickSetupActivity.this, InvoiceActivity.class);
        startActivityForResult(invoiceIntent, 4002);

    }

    public void onClickQuickSetupButton(View view)
    {
        switch (view.getId())
        {
            case R.id.setup_button_previous:
                // The guard makes Previous do nothing on the first page, index 0.
                if (pager.getCurrentItem() > 0)
                {
                    pager.setCurrentItem(pager.getCurrentItem() - 1, true);
                }
                break;
            case R.id.setup_button_next:
                // On the last page, index 3 of 4, Next (Finish) closes the wizard with RESULT_OK, so
                // the invoice list refreshes.
                if (pager.getCurrentItem() < adapter.getCount() - 1)
                {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                }
                else
                {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;

            case R.id.setup_button_cancel:
                showExitDialog();
                break;
        }
    }

    /**
     * Serves the prebuilt fragment list. Its getCount sets the last-page bound that
     * onClickQuickSetupButton checks.
     */
    private class SetupPagerAdapter extends FragmentPagerAdapter
    {
        private List<Fragment> fragments;

        public SetupPagerAdapter(FragmentManager fm, List<Fragment> fragments)
        {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            return fragments.get(position);
        }
    }
}
