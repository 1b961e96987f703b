/*
 * Backs the screen for creating or editing one client. onCreate builds a ClientRepository for the
 * signed-in user, fills the form from an InvoiceClient passed in the launching intent, and then
 * watches the six text fields for edits. The save menu item validates the name, copies the fields
 * into mClientModel, adds or updates the client through the repository according to the intent's
 * screen type, and returns the model as the activity result. Back and up ask before discarding
 * once any field has changed. An import button can fill the form from a picked contact, asking for
 * READ_CONTACTS first when it is not granted.
 */
package com.velvilia.smartinvoice.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.adapter.ClientAdapter;
import app.invoice.InvoiceClient;
import app.invoice.store.ClientRepository;
import app.invoice.util.DialogHelper;

import com.velvilia.smartinvoice.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

/**
 *
 * ClientDetailsActivity is used for displaying client details when adding a new client
 * or editing an existing client. All of the input fields are surrounded in an object-which
 * is an instance of class: InvoiceClient.
 *
 */
public final class ClientDetailsActivity extends AppCompatActivity {
    /**
     * The client being edited. loadClientFromIntent sets it to either the passed object or a new
     * empty one, and saving overwrites it from the fields.
     */
    private InvoiceClient mClientModel;
    /**
     * Requests READ_CONTACTS; the answer is handled by onPermissionResult.
     */
    private ActivityResultLauncher<String> permissionLauncher;
    /**
     * Opens the phone contact picker; the picked row's URI is handled by onContactPicked.
     */
    private ActivityResultLauncher<Intent> contactPickerLauncher;
    /**
     * Stays null when no user is signed in at creation. In that case saving and updating skip the
     * repository call, but the model is still returned as the result.
     */
    private ClientRepository repository;
    /**
     * Set by any text change after the watchers are attached, including contact imports. It
     * decides whether the discard dialog appears and whether the updated timestamp is set.
     */
    private boolean hasChanges = false;

    /**
     * Adds mClientModel through the repository, with one toast for success and another for
     * failure. Does nothing when repository is null.
     */
    private final void saveNewClient() {
        Function0<Unit> onSuccess = () -> {
            Toast.makeText(this, "Successfully saved client.", Toast.LENGTH_LONG).show();
            return Unit.INSTANCE;
        };
        Function0<Unit> onFailure = () -> {
            Toast.makeText(this, "Failed to add client. Check connection.", Toast.LENGTH_LONG).show();
            return Unit.INSTANCE;
        };

        if (repository != null) {
            repository.addClient(mClientModel, onSuccess, onFailure);
        }
    }

    @Override
    public void onBackPressed() {
        // Matches the up button in onOptionsItemSelected, so both ways out ask before dropping
        // edits.
        if (hasChanges) {
            showDiscardDialog();
        } else {
            finish();
        }
    }

    private final void showDiscardDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(getString(R.string.discard_client_title));
        builder.setMessage(getString(R.string.discard_client_message));
        builder.setNegativeButton(getString(R.string.dialog_button_cancel), null);
        // Cancel has no listener, so it only closes the dialog and the screen stays open. Discard
        // finishes without saving or setting a result.
        builder.setPositiveButton(getString(R.string.btn_discard), (dialog, which) -> finish());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private final void addTextWatchers() {
        // One watcher is shared by all six fields. Only afterTextChanged does anything, and it
        // marks the form dirty on any edit, even one that restores the original text.
        android.text.TextWatcher textWatcher = new android.text.TextWatcher() {
            public void afterTextChanged(android.text.Editable s) {
                hasChanges = true;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        ((TextInputEditText) findViewById(R.id.name_field)).addTextChangedListener(textWatcher);
        ((TextInputEditText) findViewById(R.id.email_field)).addTextChangedListener(textWatcher);
        ((TextInputEditText) findViewById(R.id.phone_field)).addTextChangedListener(textWatcher);
        ((TextInputEditText) findViewById(R.id.address1_field)).addTextChangedListener(textWatcher);
        ((TextInputEditText) findViewById(R.id.address2_field)).addTextChangedListener(textWatcher);
        ((TextInputEditText) findViewById(R.id.address3_field)).addTextChangedListener(textWatcher);
    }

    private final void setupImportButton() {
        ((android.widget.LinearLayout) findViewById(R.id.button_clientdetails_import)).setOnClickListener((v) -> {
            importFromContacts();
        });
    }

    /**
     * Must run before addTextWatchers, because the setText calls here would otherwise mark a
     * freshly opened client as changed.
     */
    private final void loadClientFromIntent() {
        String key = getResources().getString(R.string.KEY_CLIENT_OBJ);
        if (getIntent().hasExtra(key)) {
            Intent intent = getIntent();
            // Android 13 added the typed getSerializableExtra overload; older releases use the
            // untyped one plus an instanceof check.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                mClientModel = (InvoiceClient) intent.getSerializableExtra(key, InvoiceClient.class);
            } else {
                @SuppressWarnings("deprecation")
                Serializable extra = intent.getSerializableExtra(key);

                mClientModel = extra instanceof InvoiceClient ? (InvoiceClient) extra : null;
            }
            // If the extra is present but yields no InvoiceClient, this throws
            // NullPointerException during onCreate.
            Objects.requireNonNull(mClientModel);
            ((TextInputEditText) findViewById(R.id.name_field)).setText(mClientModel.getFullName());
            ((TextInputEditText) findViewById(R.id.email_field)).setText(mClientModel.getEmail());
            ((TextInputEditText) findViewById(R.id.phone_field)).setText(mClientModel.getPhone());
            ((TextInputEditText) findViewById(R.id.address1_field)).setText(mClientModel.getAddress1());
            ((TextInputEditText) findViewById(R.id.address2_field)).setText(mClientModel.getAddress2());
            ((TextInputEditText) findViewById(R.id.address3_field)).setText(mClientModel.getAddress3());
        } else {
            // No extra means a new client, and the fields keep their layout defaults.
            mClientModel = new InvoiceClient();
        }
    }

    /**
     * Installs the layout toolbar as the action bar with a back arrow, which arrives in
     * onOptionsItemSelected as android.R.id.home.
     */
    private final void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ActionBar actionBar1 = getSupportActionBar();
        if (actionBar1 != null) {
            actionBar1.setHomeAsUpIndicator(R.drawable.ic_arrow_back_24dp);
        }
    }

    /**
     * Reads the name and number from the picked phone row. It then runs two more queries keyed by
     * the row's contact id, one for an email and one for a formatted postal address, and fills the
     * matching fields.
     */
    private final void loadContactDetails(Uri contactUri) {
        String[] projection = {ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.Contactables.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            // Both CONTACT_ID constants name the same contact_id column, so both indexes point at
            // it.
            int dataIdIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            int emailIdIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.CONTACT_ID);
            int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String contactId = cursor.getString(emailIdIndex);
            String name = cursor.getString(nameIndex);
            String phone = cursor.getString(phoneIndex);
            TextInputEditText nameField = (TextInputEditText) findViewById(R.id.name_field);
            nameField.setText(name);
            TextInputEditText phoneField = (TextInputEditText) findViewById(R.id.phone_field);
            phoneField.setText(phone);
            // When the contact has several emails, only the first row returned is used; addresses
            // below work the same way.
            Cursor emailCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Email.DATA}, "contact_id = ?", new String[]{contactId}, null);
            if (emailCursor != null && emailCursor.moveToFirst()) {
                int emailIndex = emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                String email = emailCursor.getString(emailIndex);
                TextInputEditText emailField = (TextInputEditText) findViewById(R.id.email_field);
                emailField.setText(email);
            }
            if (emailCursor != null) {
                emailCursor.close();
            }
            // The whole formatted address goes into the first address line, and lines two and
            // three are left as they are.
            Cursor addressCursor = getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS}, "contact_id = ?", new String[]{cursor.getString(dataIdIndex)}, null);
            if (addressCursor != null && addressCursor.moveToFirst()) {
                int addressIndex = addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
                String address = addressCursor.getString(addressIndex);
                TextInputEditText address1Field = (TextInputEditText) findViewById(R.id.address1_field);
                address1Field.setText(address);
            }
            if (addressCursor != null) {
                addressCursor.close();
            }
        }

        // Closed here so the cursor is released whether or not it had a row.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * With READ_CONTACTS granted, opens the picker limited to phone entries. Otherwise it shows an
     * explanation dialog and passes a callback that asks for the permission when invoked. A grant
     * does not reopen the picker, so the user taps import again.
     */
    private final void importFromContacts() {
        String dialogTitle = "Import From Contacts";
        String dialogMessage = "Smart Invoice needs access to your contacts to import client data from your contacts list for ease of use.";
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
            Intent pickContactIntent = new Intent("android.intent.action.PICK");
            pickContactIntent.setType("vnd.android.cursor.dir/phone_v2");
            contactPickerLauncher.launch(pickContactIntent);
        } else {
            Function0<Unit> callback = () -> {
                permissionLauncher.launch("android.permission.READ_CONTACTS");
                return Unit.INSTANCE;
            };

            DialogHelper.createDialog(this,
                    dialogTitle,
                    dialogMessage,
                    "Accept",
                    "Deny",
                    null,
                    callback).show();
        }
    }

    /**
     * Trims the name field's text and, when nothing is left, sets an error on the field and
     * returns false. For "  Bob ", start stops at 2 and end at 4, leaving "Bob". For "   ", start
     * moves past end and the slice is empty. The field's text itself is not changed.
     */
    private final boolean validateName() {
        String text = String.valueOf(((TextInputEditText) findViewById(R.id.name_field)).getText());
        int end = text.length() - 1;
        int start = 0;
        boolean startFound = false;

        // Trims characters up to and including the space character from both ends.
        while(start <= end) {
            char current = text.charAt(!startFound ? start : end);
            // As in String.trim, any char at or below the space counts as blank, which covers tabs
            // and newlines.
            boolean isBlank = current <= ' ';
            if (!startFound) {
                if (!isBlank) {
                    startFound = true;
                } else {
                    ++start;
                }
            } else {
                if (!isBlank) {
                    break;
                }
                --end;
            }
        }
        // end + 1 because end is inclusive. An empty text gives end -1 and start 0, so this takes
        // the empty slice (0, 0).
        CharSequence subSequence = text.subSequence(start, end + 1);
        String name = subSequence.toString();
        boolean isEmpty = name.length() == 0;
        if (isEmpty) {
            ((TextInputEditText) findViewById(R.id.name_field)).setError(getString(R.string.error_client_name));
            return false;
        }
        return true;
    }

    /**
     * Handles the save action and the up button.
     */
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Both cases return true even when validation fails, so the event counts as handled and
        // the field error is the only feedback.
        switch (item.getItemId()) {
            case R.id.action_save_client:
                if (validateName()) {
                    saveAndFinish();
                }
                return true;
            case android.R.id.home:
                if (hasChanges) {
                    showDiscardDialog();
                } else {
                    finish();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private final void saveAndFinish() {
        // Only an edited client gets a new updated time; saving an untouched one keeps its old
        // value.
        if (hasChanges) {
            mClientModel.setUpdated(System.currentTimeMillis());
        }

        readFieldsIntoModel();

        // Without a screenType extra, the default ACTION_RETURN_CLIENT matches neither case, so
        // nothing is persisted and the model is only returned.
        int requestCode = getIntent().getIntExtra(getString(R.string.screenType), R.id.ACTION_RETURN_CLIENT);
        switch (requestCode) {
            case R.id.ACTION_ADD_CLIENT:
                saveNewClient();
                break;
            case R.id.ACTION_UPDATE_CLIENT:
                updateClient();
                break;
        }

        // The caller receives the model under the clientDetails key for every screen type.
        Intent resultIntent = new Intent();
        resultIntent.putExtra(getString(R.string.clientDetails), mClientModel);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }


    /**
     * The full name is stored as typed. The search term is its lowercase form under Locale.ROOT,
     * so "Ann Lee" becomes "ann lee" whatever the device locale, and an empty name gives an empty
     * term.
     */
    private final void readFieldsIntoModel() {
        mClientModel.setFullName("" + ((TextInputEditText) findViewById(R.id.name_field)).getText());
        mClientModel.setSearchTerm(TextUtils.isEmpty(((TextInputEditText) findViewById(R.id.name_field)).getText())
                ? ""
                : String.valueOf(((TextInputEditText) findViewById(R.id.name_field)).getText()).toLowerCase(java.util.Locale.ROOT));
        mClientModel.setEmail(String.valueOf(((TextInputEditText) findViewById(R.id.email_field)).getText()));
        mClientModel.setPhone(String.valueOf(((TextInputEditText) findViewById(R.id.phone_field)).getText()));
        mClientModel.setAddress1(String.valueOf(((TextInputEditText) findViewById(R.id.address1_field)).getText()));
        mClientModel.setAddress2(String.valueOf(((TextInputEditText) findViewById(R.id.address2_field)).getText()));
        mClientModel.setAddress3(String.valueOf(((TextInputEditText) findViewById(R.id.address3_field)).getText()));
    }

    /**
     * Same as saveNewClient, but it calls the repository's updateClient and uses its own toasts.
     */
    private final void updateClient() {
        Function0<Unit> onSuccess = () -> {
            Toast.makeText(this, "Successfully updated client.", Toast.LENGTH_LONG).show();
            return Unit.INSTANCE;
        };
        Function0<Unit> onFailure = () -> {
            Toast.makeText(this, "Failed to update client. Check connection.", Toast.LENGTH_LONG).show();
            return Unit.INSTANCE;
        };

        if (repository != null) {
            repository.updateClient(mClientModel, onSuccess, onFailure);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_details);
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {
            String uid = currentUser.getUid();
            // The adapter starts with an empty list and is given the no-op callbacks declared in
            // this package.
            repository = new ClientRepository(uid, new ClientAdapter(new ArrayList<>(), ClientModelCallback.INSTANCE, ClientModelSaveCallback.INSTANCE, StringCallback.INSTANCE, StringFieldCallback.INSTANCE), IntCallback.INSTANCE);
        }

        setupToolbar();

        // The model is loaded into the fields before the watchers are attached, so loading does
        // not count as a change.
        loadClientFromIntent();

        addTextWatchers();

        setupImportButton();
    }

    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        android.view.MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_client_details, menu);
        boolean created = super.onCreateOptionsMenu(menu);
        return created;
    }

    /**
     * Registers the result launchers for the permission request and the contact picker.
     */
    {
        // Registration happens in the initializer because launchers must be registered before the
        // activity reaches STARTED.
        permissionLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> onPermissionResult(this, isGranted));
        contactPickerLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onContactPicked(this, result));
    }

    /**
     * Static helper that takes the activity explicitly. A missing result intent or data URI is
     * ignored, just like a cancel.
     */
    private static final void onContactPicked(ClientDetailsActivity activity, ActivityResult result) {
        Uri contactUri;
        // A cancelled pick leaves the fields unchanged.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent resultIntent = result.getData();
            if (resultIntent != null) {
                contactUri = resultIntent.getData();
            } else {
                contactUri = null;
            }
            if (contactUri != null) {
                activity.loadContactDetails(contactUri);
            }

        }
    }

    /**
     * A grant does nothing here. On denial, if the system would no longer show a rationale, as
     * after a permanent denial, the denied dialog is shown; otherwise the user can simply tap
     * import again.
     */
    private static final void onPermissionResult(ClientDetailsActivity activity, Boolean isGranted) {
        if (!isGranted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!activity.shouldShowRequestPermissionRationale("android.permission.READ_CONTACTS")) {
                    DialogHelper.showPermissionDeniedDialog(activity);
                }
            }
        }
    }

    public ClientDetailsActivity() {
    }
}
