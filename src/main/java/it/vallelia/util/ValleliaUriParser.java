/*
 * Interprets in-app command URLs, where the URL's host names an action, and turns each one into an
 * Android step. That step may forward to the hosting screen, start an activity, download media or
 * write a device contact. ManageBabyotUrl is the entry point: it parses the URL, reports it
 * through BabyApp.trackEvent, matches the host against the string constants and calls one static
 * helper. Most helpers forward to the WebCommands interface only when the given Context implements
 * it, and do nothing otherwise. The contact path builds a batch of provider inserts, may wait for
 * an image fetch to add a photo row, and then applies the batch in one call.
 */
package it.vallelia.util;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import it.vallelia.BabyApp;
import it.vallelia.R;
import it.vallelia.model.ConfigR;
import it.vallelia.model.Poi;
import it.vallelia.view.MultimediaPlayerActivity;
import it.vallelia.view.UploadImageActivity;
import it.vallelia.view.UploadVideoActivity;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Holds only static members and keeps no state between calls, so each call works from its
 * arguments, the Context passed in and app-wide objects such as RuntimeData and BabyApp.
 */
public class ValleliaUriParser {

    /**
     * Log tag used by the image-fetch callbacks in fetchImageAndSaveContact.
     */
    public static final String TAG = "ValleliaUriParser";

    public static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 321;
    public static final int MY_PERMISSIONS_REQUEST_READ_WRITE_CONTACTS = 31;

    /**
     * Action names compared with uri.getHost() in ManageBabyotUrl using String.equals, so a host
     * must match exactly, letter case included.
     */
    private final static String NEWS               = "news";
    private final static String POIS               = "pois";
    private final static String EVENTS             = "events";
    private final static String OFFERS             = "offers";
    private final static String GOTOPLACE          = "gotoplace";
    private final static String OPEN_VIDEO         = "open_video";
    private final static String DISMISS            = "closewin";
    private final static String DRIVETO            = "driveto";
    /**
     * Unlike the others, MAILTO is compared with the URL scheme, not the host, and it is tested
     * only after every host action has failed to match.
     */
    private final static String MAILTO             = "mailto";
    /**
     * Prefix for the map URL that driveTo builds; the daddr query with the destination coordinates
     * is appended to it.
     */
    private final static String GMAPS              = "http://maps.google.com/maps?";
    private final static String SCAN_CODE          = "scan_code";
    private final static String FB_LIKE           = "fb_like";
    private final static String FB_LOGIN           = "loginfb";
    private final static String FB_LOGOUT          = "logoutfb";
    private final static String FB_SHARE           = "fb_share";
    private final static String OPEN_LINK         = "open_link";
    private final static String OPEN_LINK_X       = "open_link_x";
    private final static String ADD_CONTACT        = "add_contact";
    private final static String SAVE_VIDEO          = "save_video";
    private final static String SAVE_IMAGE         = "save_image";

    /**
     * Upload actions; their branches pass the whole original command URL on, not one of its query
     * parameters.
     */
    private final static String ADD_PIC = "add_pic";
    private final static String ADD_VIDEO = "add_video";

    /**
     * Selects both the public storage directory and the progress text in downloadMedia; both
     * values are handled, so msg is always set from the config.
     */
    private enum DownloadType {
        DOWNLOAD_MOVIES,
        DOWNLOAD_PICTURES
    }

    /**
     * Callback interface the hosting Context must implement for the forwarding helpers below to
     * have any effect; the int constants are exposed to implementers.
     */
    public interface WebCommands {
        int RESULT_FB_DOLOGIN = 102;
        int RESULT_FB_DOLOGOUT = 103;
        int RESULT_OPENNEWS = 104;
        int RESULT_GOTOLOCATION = 105;
        int RESULT_OPENPOIS = 106;
        int RESULT_OPENOFFERS = 107;
        int RESULT_OPENEVENTS = 108;
        int RESULT_FB_SHARE = 109;

        void openNews(String params);

        void openPois(String params);

        void openEvents(String params);

        void openOffers(String params);

        /**
         * Receives zoom, latitude and longitude already parsed from the gotoplace query, plus
         * notif_id, and the caller's action string and closePhoneWeb flag passed through
         * unchanged.
         */
        void gotoLocation(float zoom, double lat, double lon, String notif_id, String action, boolean closePhoneWeb);

        void openExternalURL(String url);

        /**
         * Receives the target URL together with the ad_key query value and the full command Uri
         * from the open_link and open_link_x actions.
         */
        void gotoURL(String url, String ad_key, Uri uri);

        void dimiss();

        void fb_like(Uri uri);

        void doScanCode(String scan_return, String scan_type);

        void doFacebookLogin();

        void doFacebookLogout();

        void doFacebookShare(String req_id, String name, String caption, String description, String link, String picture);

        /**
         * Gets the full add_contact command Uri; the static addContact below reads its fields from
         * query parameters of exactly that kind of Uri.
         */
        void addContact(Uri u);
    }

    /**
     * Like every forwarding helper below, this calls the interface only when the Context
     * implements WebCommands; any other Context turns the call into a silent no-op.
     */
    public static void openAddContacts(Context context, Uri u){
        if (context instanceof WebCommands) {
            ((WebCommands) context).addContact(u);
        }
    }

    public static void openNews(Context context, String params) {
        if (context instanceof WebCommands)
            ((WebCommands) context).openNews(params);
    }

    public static void openEvents(Context context, String params) {
        if (context instanceof WebCommands)
            ((WebCommands) context).openEvents(params);
    }

    public static void openPois(Context context, String params) {
        if (context instanceof WebCommands)
            ((WebCommands) context).openPois(params);
    }

    public static void openOffers(Context context, String params) {
        if (context instanceof WebCommands)
            ((WebCommands) context).openOffers(params);
    }

    public static void fb_like(Context context, Uri uri) {
        if (context instanceof WebCommands)
            ((WebCommands) context).fb_like(uri);
    }

    public static void openExternalUrl(Context context, String url) {
        if (context instanceof WebCommands)
            ((WebCommands) context).openExternalURL(url);
    }

    /**
     * path chooses whether url first passes through Utils.addParametersToUrl with null extra
     * parameters. open_link passes true and open_link_x passes false, so only open_link targets
     * are rewritten that way before gotoURL.
     */
    public static void openLink(Context context, String url, String ad_key, boolean path, Uri uri) {
        if (path)
            url = Utils.addParametersToUrl(url, null);
        if (context instanceof WebCommands)
            ((WebCommands) context).gotoURL(url, ad_key, uri);
    }


    /**
     * Starts MultimediaPlayerActivity directly, without the WebCommands check, handing the URL
     * over as the "url" extra.
     */
    public static void openVideo(Context context, String url) {
        Intent intent = new Intent(context, MultimediaPlayerActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    /**
     * Queues a system download of url into a public directory chosen by type, with toasts at the
     * start, on success and on failure. The file name is the URL's last path segment: a URL ending
     * in /clip.mp4 saves as clip.mp4, while a URL with no path segment gets a random UUID name.
     * All texts come from the config returned by RuntimeData.getConfig().
     */
    public static void downloadMedia(final Context context, String url, DownloadType type) {
        SystemDownloadTask task = new SystemDownloadTask(context, url);

        Uri uri = Uri.parse(url);
        String filename = uri.getLastPathSegment();
        if (filename == null) filename = UUID.randomUUID().toString();
        String msg = "";

        ConfigR config = RuntimeData.getConfig();
        switch (type) {
            case DOWNLOAD_MOVIES:
                msg = config.dnl_video_progress;
                task.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, filename);
                break;
            case DOWNLOAD_PICTURES:
                msg = config.dnl_pic_progress;
                task.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, filename);
                break;
        }

        // The start notice is shown at once, before the task runs, and the same text is then used
        // as the download task's title.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

        // The listener only shows toasts, so the error code and the saved file's Uri go no further
        // than this method.
        task.setTitle(msg)
                .allowScanningByMediaScanner()
                .setOnDownloadCompleteListener(new SystemDownloadTask.onDownloadComplete() {
                    @Override
                    public void onDownloadFailed(int errorCode) {
                        Toast.makeText(context, config.dnl_error_msg, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onDownloadCompleted(Uri fileUri) {
                        Toast.makeText(context, config.dnl_compl_msg, Toast.LENGTH_SHORT).show();
                    }
                })
                .start();
    }

    public static void gotoPlace(Context context, float zoom, double lat, double lon, String notif_id, String action, boolean closePhoneWeb) {
        if (context instanceof WebCommands)
            ((WebCommands) context).gotoLocation(zoom, lat, lon, notif_id, action, closePhoneWeb);
    }

    public static void doFacebookLogin(Context context) {
        if (context instanceof WebCommands)
            ((WebCommands) context).doFacebookLogin();
    }

    public static void doFacebookShare(Context context, String req_id, String name, String caption, String description, String link, String picture) {
        if (context instanceof WebCommands)
            ((WebCommands) context).doFacebookShare(req_id, name, caption, description, link, picture);
    }

    public static void doFacebookLogout(Context context) {
        if (context instanceof WebCommands)
            ((WebCommands) context).doFacebookLogout();
    }

    public static void doScanCode(Context context, String scan_return, String scan_type) {
        if (context instanceof WebCommands)
            ((WebCommands) context).doScanCode(scan_return, scan_type);
    }

    public static void dismiss(Context context) {
        if (context instanceof WebCommands)
            ((WebCommands) context).dimiss();
    }

    /**
     * Builds and saves a device contact from the query parameters of u. It first looks for a
     * surname not yet paired with the given name. With surname B, and contacts named B and B (1)
     * already present, the loop probes copyNum 0, 1 and 2 and stops at 2, so the new contact gets
     * the surname "B (2)". Every later data row points at the raw contact through back reference
     * 0, so the raw-contact insert must stay first in the list.
     */
    public static void addContact(final Context context, Uri u){
        final String contact_name = u.getQueryParameter("contact_name");
        final String contact_surname = u.getQueryParameter("contact_surname");
        int copyNum = 0;
        // Each pass runs one provider query, and the loop stops at the first suffix that has no
        // match.
        while(findUserWithNameSurname(context, contact_name, contact_surname, copyNum)){
            copyNum++;
        }
        String contactSurname = contact_surname;
        if(copyNum > 0){
            contactSurname += " ("+copyNum+")";
        }

        final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        // Index 0 of the batch: a raw contact with a null account type and a null account name.
        // The id this insert produces is what withValueBackReference(..., 0) supplies to every
        // following row.
        operationList.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        // The structured-name row is always added, even when contact_name or contact_surname is
        // missing from the Uri.
        operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact_name)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contactSurname)
                .build());

        // Each optional field adds one data row only when its query parameter is present; an empty
        // value still counts as present, because only null is skipped.
        String contact_home_tel = u.getQueryParameter("contact_home_tel");
        if (contact_home_tel != null){
            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contact_home_tel)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                    .build());

        }

        String contact_cell = u.getQueryParameter("contact_cell");
        if (contact_cell != null){
            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contact_cell)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build());
        }
        String contact_work_tel = u.getQueryParameter("contact_work_tel");
        if (contact_work_tel != null){
            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contact_work_tel)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                    .build());
        }

        String contact_home_email = u.getQueryParameter("contact_home_email");
        if (contact_home_email != null){
            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, contact_home_email)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME)
                    .build());
        }

        String contact_work_email = u.getQueryParameter("contact_work_email");
        if (contact_work_email != null){
            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, contact_work_email)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                    .build());
        }

        String contact_url = u.getQueryParameter("contact_url");
        if (contact_url != null){
            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Website.URL, contact_url)
                    .build());
        }
        String contact_company = u.getQueryParameter("contact_company");
        if (contact_company != null){
            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contact_company)
                    .build());
        }


        // The address parts are gathered first so that a single home postal row is written when
        // any of them is set, and that row holds only the parts that are non-null.
        String contact_home_street = u.getQueryParameter("contact_home_street");
        String contact_home_city = u.getQueryParameter("contact_home_city");
        String contact_home_state = u.getQueryParameter("contact_home_state");
        String contact_home_zip = u.getQueryParameter("contact_home_zip");
        String contact_home_country = u.getQueryParameter("contact_home_country");

        if (contact_home_street != null || contact_home_city != null || contact_home_state != null
                || contact_home_zip != null || contact_home_country != null){

            ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);

            op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
            if (contact_home_street != null)
                op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, contact_home_street);
            if (contact_home_city != null)
                op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, contact_home_city);
            if (contact_home_state != null)
                op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, contact_home_state);
            if (contact_home_zip != null)
                op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, contact_home_zip);
            if (contact_home_country != null)
                op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, contact_home_country);

            operationList.add(op.build());
        }
        // The work address follows the same rule and produces its own postal row, typed TYPE_WORK.
        String contact_work_street = u.getQueryParameter("contact_work_street");
        String contact_work_city = u.getQueryParameter("contact_work_city");
        String contact_work_state = u.getQueryParameter("contact_work_state");
        String contact_work_zip = u.getQueryParameter("contact_work_zip");
        String contact_work_country = u.getQueryParameter("contact_work_country");

        if (contact_work_street != null || contact_work_city != null || contact_work_state != null
                || contact_work_zip != null || contact_work_country != null){

            ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);

            op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
            if (contact_work_street != null)
                op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, contact_work_street);
            if (contact_work_city != null)
                op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, contact_work_city);
            if (contact_work_state != null)
                op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, contact_work_state);
            if (contact_work_zip != null)
                op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, contact_work_zip);
            if (contact_work_country != null)
                op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, contact_work_country);

            operationList.add(op.build());
        }

        // With a contact_img URL, the save waits for the image fetch, which appends a photo row
        // first; without one, the batch is applied right away.
        String contact_img = u.getQueryParameter("contact_img");
        if(contact_img != null){
            fetchImageAndSaveContact(context, contact_name, contactSurname, operationList, contact_img);
        }else {
            saveContact(context, contact_name, contactSurname, operationList);
        }

    }

    /**
     * Reports whether any Data row has exactly this given name and the surname carrying copyNum's
     * suffix: copyNum 3 checks "B (3)", and 0 checks the plain surname. String.valueOf turns a
     * missing name into the text "null", so the query still runs.
     */
    private static boolean findUserWithNameSurname(Context context, final String contact_name, final String contact_surname, int copyNum) {
        String cs = contact_surname;
        if(copyNum > 0){
            cs += " ("+copyNum+")";
        }
        // The projection only has to be valid; just the existence of a first row is used.
        Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{
                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,

                        ContactsContract.Data._ID,
                        ContactsContract.Data.DATA1,

                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME
                },
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME + "=? AND " + ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME + "=?",
                new String[]{String.valueOf(contact_name), String.valueOf(cs)}, null);
        // A null cursor counts as not found, and the cursor is closed before returning so that
        // every probe in the caller's loop releases it.
        boolean found = c != null && c.moveToFirst();
        if (c != null)
            c.close();
        return found;
    }

    /**
     * Applies the batch under ContactsContract.AUTHORITY. For an Activity the work is posted with
     * runOnUiThread, so the result dialog can be shown even when the call comes from the image
     * callback's thread. The dialog shows the created-contact or failure text, and its OK button
     * calls dismiss. Any other Context applies the batch silently, and errors are only printed.
     */
    private static void saveContact(final Context context, final String contactName, final String contactSurname, final ArrayList<ContentProviderOperation> operationList) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    try {
                        // A failing batch is caught here, so the dialog still appears, with the
                        // failure message instead of the created-contact text.
                        context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
                        builder.setMessage(String.format(context.getString(R.string.create_contact), contactName, contactSurname));
                    } catch (Exception e) {
                        e.printStackTrace();
                        builder.setMessage(R.string.impossible_to_save_contact);
                    }
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming the dialog also closes the hosting screen, through
                            // WebCommands.dimiss when the Context implements it.
                            ValleliaUriParser.dismiss(context);
                        }
                    });
                    builder.create();
                    builder.show();
                }
            });
        } else {
            try {
                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Fetches and decodes imgUrl with Fresco at high priority, allowing a full network fetch, and
     * then saves the contact on every outcome. A delivered bitmap adds a JPEG photo row; a null
     * bitmap or a failure saves without one. CallerThreadExecutor runs the callbacks on whatever
     * thread delivers the result, which is why saveContact switches to the UI thread itself.
     */
    private static void fetchImageAndSaveContact(final Context context, final String contactName, final String contactSurname, final ArrayList<ContentProviderOperation> operationList, String imgUrl) {

        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(imgUrl))
                .setRequestPriority(Priority.HIGH)
                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                .build();

        DataSource<CloseableReference<CloseableImage>>
                dataSource = imagePipeline.fetchDecodedImage(imageRequest, context);

        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(@Nullable Bitmap bitmap) {
                // You can use the bitmap in only limited ways
                // No need to do any cleanup.

                if (bitmap == null) {
                    Log.d(TAG, "Bitmap data source returned success, but bitmap null.");
                    saveContact(context, contactName, contactSurname, operationList);
                } else {
                    // The bitmap is compressed to JPEG at quality 80 inside the callback, before
                    // it returns, and the bytes go into a photo row tied to the raw contact at
                    // batch index 0.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    byte[] b = baos.toByteArray();
                    operationList.add(
                            ContentProviderOperation
                                    .newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, 0)
                                    .withValue(ContactsContract.CommonDataKinds.Photo.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, b)
                                    .build()
                    );
                    saveContact(context, contactName, contactSurname, operationList);
                }
            }

            // A failed fetch still saves the contact, only without the photo row.
            @Override
            public void onFailureImpl(DataSource dataSource) {
                // No cleanup required here.
                Log.d(TAG, "Bitmap data source returned success, but bitmap null.");
                saveContact(context, contactName, contactSurname, operationList);
            }
        }, CallerThreadExecutor.getInstance());
    }

    /**
     * Opens driving directions to the stored coordinates of the Poi whose id is poi; lat 45.1 and
     * lon 9.2 give the map URL with "daddr=45.1,9.2". The intent names the Maps package and
     * activity explicitly, so startActivity throws if that activity is missing. When called from
     * ManageBabyotUrl, that exception is caught there.
     */
    public static void driveTo(Context context, String poi, String alert) throws SQLException {
        Poi p = Poi.mDao.queryForId(poi);

        StringBuilder gmaps = new StringBuilder(GMAPS);
        gmaps.append("daddr=");
        gmaps.append(p.pun_lat);
        gmaps.append(",");
        gmaps.append(p.pun_lon);

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(gmaps.toString()));
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        context.startActivity(intent);
    }

    private static String addParams (String url, String params) {
        if (params != null) {
            if (url.contains("?"))
                url = url + "&" + params;
            else
                url = url + "?" + params;
        }
        return  url;
    }

    /**
     * Starts UploadVideoActivity with the full command URL in the PARAM_URL extra; uploadPhoto
     * below does the same for UploadImageActivity.
     */
    private static void uploadVideo(Context context, String url){
        Intent intent = new Intent(context, UploadVideoActivity.class);
        intent.putExtra("PARAM_URL", url);
        context.startActivity(intent);
    }

    private static void uploadPhoto(Context context, String url){
        Intent intent = new Intent(context, UploadImageActivity.class);
        intent.putExtra("PARAM_URL", url);
        context.startActivity(intent);
    }

    /**
     * Short form that keeps closePhoneWeb false; of all the actions, only gotoplace passes that
     * flag on.
     */
    public static boolean ManageBabyotUrl(String url, Context context, String params, String action) {
        return ManageBabyotUrl(url, context, params, action, false);
    }

    /**
     * @return consume url (don't go to other jsbridge func)
     */
    public static boolean ManageBabyotUrl(String url, Context context, String params, String action, boolean closePhoneWeb) {
        try {
            Uri uri = Uri.parse(url);
            final String action_url = uri.getHost();
            // Every URL is tracked before dispatch, including unmatched ones; a URL with no query
            // logs the text "null".
            BabyApp.trackEvent("webaction", action_url, "" + uri.getQuery());

            // Returns false after forwarding, so the caller's other bridge handling still runs for
            // scan_code.
            if (SCAN_CODE.equals(action_url)) {
                String scan_return = uri.getQueryParameter("scan_return_url");
                String scan_type = uri.getQueryParameter("scan_type");
                doScanCode(context, scan_return, scan_type);
                return false;

            } else if (DRIVETO.equals(action_url)) {
                driveTo(context, uri.getQueryParameter("poi"), uri.getQueryParameter("alert"));

            } else if (DISMISS.equals(action_url)) {
                dismiss(context);

            } else if (NEWS.equals(action_url)) {
                // The four list actions merge their queries the same way: query a=1 with params
                // b=2 forwards "a=1&b=2", while an empty or absent query forwards params alone,
                // which may be null.
                String p = uri.getQuery();
                if (p != null && p.length() != 0) {
                    if (params != null)
                        openNews(context, p + "&" + params);
                    else
                        openNews(context, p);
                } else {
                    openNews(context, params);
                }

            } else if (POIS.equals(action_url)) {
                String p = uri.getQuery();
                if (p != null && p.length() != 0) {
                    if (params != null)
                        openPois(context, p + "&" + params);
                    else
                        openPois(context, p);
                } else {
                    openPois(context, params);
                }

            } else if (EVENTS.equals(action_url)) {
                String p = uri.getQuery();
                if (p != null && p.length() != 0) {
                    if (params != null)
                        openEvents(context, p + "&" + params);
                    else
                        openEvents(context, p);
                } else {
                    openEvents(context, params);
                }

            } else if (OFFERS.equals(action_url)) {
                String p = uri.getQuery();
                if (p != null && p.length() != 0) {
                    if (params != null)
                        openOffers(context, p + "&" + params);
                    else
                        openOffers(context, p);
                } else {
                    openOffers(context, params);
                }

            } else if (FB_LIKE.equals(action_url)) {
                fb_like(context, uri);

            } else if (OPEN_LINK.equals(action_url)) {
                // Reads the target from the url parameter, appends params and routes it through
                // openLink with path set to true. from_wv set to "true" in any letter case returns
                // false; anything else falls through to true.
                String ad_key = uri.getQueryParameter("ad_key");
                String link = uri.getQueryParameter("url");
                String u = addParams(link, params);
                openLink(context, u, ad_key, true, uri);
                if (Boolean.parseBoolean(uri.getQueryParameter("from_wv")))
                    return false;


            } else if (OPEN_LINK_X.equals(action_url)) {
                String link = uri.getQueryParameter("url");
                String u = addParams(link, params);

                //extbrowser
                String extbrowser = uri.getQueryParameter("extbrowser");
                // extbrowser accepts "true" in any letter case, or "1". The link then opens
                // externally and the result is the inverse of from_wv, which matches the in-app
                // branch below.
                if (extbrowser != null && (Boolean.parseBoolean(extbrowser) || extbrowser.equals("1"))) {
                    openExternalUrl(context, u);
                    return !Boolean.parseBoolean(uri.getQueryParameter("from_wv"));
                } else {
                    String ad_key = uri.getQueryParameter("ad_key");
                    openLink(context, u, ad_key, false, uri);
                    if (Boolean.parseBoolean(uri.getQueryParameter("from_wv")))
                        return false;
                }
            } else if (OPEN_VIDEO.equals(action_url)) {
                // The video target, with params appended, goes to the player screen through
                // openVideo.
                String video_uri = uri.getQueryParameter("url");
                video_uri = addParams(video_uri, params);
                openVideo(context, video_uri);

            } else if (SAVE_VIDEO.equals(action_url)) {
                String video_uri = uri.getQueryParameter("url");
                video_uri = addParams(video_uri, params);

                // Downloads pass BabyApp.gInstance, not the caller's context, to the task and its
                // toasts.
                ValleliaUriParser.downloadMedia(BabyApp.gInstance, video_uri, DownloadType.DOWNLOAD_MOVIES);

            } else if (SAVE_IMAGE.equals(action_url)) {
                String image_uri = uri.getQueryParameter("url");
                image_uri = addParams(image_uri, params);

                ValleliaUriParser.downloadMedia(BabyApp.gInstance, image_uri, DownloadType.DOWNLOAD_PICTURES);
            }else if (ADD_PIC.equals(action_url)) {
                // The whole command URL, not its url parameter, goes to the upload screen.
                ValleliaUriParser.uploadPhoto(context, url);

            } else if (ADD_VIDEO.equals(action_url)) {
                ValleliaUriParser.uploadVideo(context, url);
            }else if (ADD_CONTACT.equals(action_url)){
                // Only forwards the Uri; this branch never calls addContact itself. It returns
                // false so that other bridge handling continues.
                openAddContacts(context, uri);
                return false;
            } else if (GOTOPLACE.equals(action_url)) {
                // Float.parseFloat and Double.parseDouble throw on a missing or non-numeric zoom,
                // lat or lon; the catch then skips navigation, and the method returns true.
                float zoom = Float.parseFloat(uri.getQueryParameter("zoom"));
                double lat = Double.parseDouble(uri.getQueryParameter("lat"));
                double lon = Double.parseDouble(uri.getQueryParameter("lon"));
                String notif_id = uri.getQueryParameter("notif_id");

                // action and closePhoneWeb come from the caller's arguments, not from the URL.
                ValleliaUriParser.gotoPlace(context, zoom, lat, lon, notif_id, action, closePhoneWeb);

            } else if (FB_LOGIN.equals(action_url)) {
                doFacebookLogin(context);

            } else if (FB_LOGOUT.equals(action_url)) {
                doFacebookLogout(context);
            } else if (FB_SHARE.equals(action_url)) {
                // Every share field is optional; a missing one arrives at the interface as null.
                String req_id = uri.getQueryParameter("req_id");
                String name = uri.getQueryParameter("name");
                String caption = uri.getQueryParameter("caption");
                String description = uri.getQueryParameter("description");
                String link = uri.getQueryParameter("link");
                String picture = uri.getQueryParameter("picture");
                doFacebookShare(context, req_id, name, caption, description, link, picture);

            } else if (MAILTO.equals(uri.getScheme())) {
                // MailTo.parse supplies the to, cc, subject and body fields. The send intent is
                // typed message/rfc822 and wrapped in a chooser that has no title.
                MailTo mt = MailTo.parse(url);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                i.putExtra(Intent.EXTRA_CC, mt.getCc());
                i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                i.setType("message/rfc822");
                context.startActivity(Intent.createChooser(i, null));
            } else {
                // Any other URL is offered to the system as ACTION_VIEW and started only if some
                // activity resolves it; otherwise nothing happens, and true is still returned.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                    context.startActivity(intent);
                }
            }
        } catch (Exception e) {
            // The error is printed and swallowed, and control falls through to return true.
            e.printStackTrace();
        }
        return true;
    }
}
