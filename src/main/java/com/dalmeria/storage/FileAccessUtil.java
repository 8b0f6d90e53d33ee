/*
 * Maps ordinary external-storage paths under Android/data and Android/obb to Storage Access
 * Framework documents, so the app can read and write there through user-granted tree permissions.
 * A caller checks hasPersistedPermission, launches the folder picker with requestObbAccess or
 * requestAndroidDataAccess, and passes the activity result to onPickerResult to persist the grant.
 * resolveDocument or resolvePackageDocument then finds or creates a package folder and fills a
 * caller-owned map from absolute path to ObbEntry. openOutputStreamAt uses that map, creating any
 * missing parents through cacheFile, to return a FileOutputStream. Root documents are cached in
 * the singleton's documentsByPath.
 */
package com.dalmeria.storage;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;

import app.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

public class FileAccessUtil
    {

    private static final String EXTERNAL_STORAGE_PROVIDER_AUTHORITY  = "com.android.externalstorage.documents";
    private static final String PRIMARY_VOLUME_NAME = "primary";
    private static final String PRIMARY_VOLUME_ROOT = PRIMARY_VOLUME_NAME + ":";
    private static final String DOCUMENT_PATH = "document";

    /**
     * Cache of root documents keyed by their tree URI string, filled lazily by getAndroidDataRoot
     * and getObbRoot; it is a plain HashMap with no synchronization.
     */
    public HashMap<String, DocumentAccess> documentsByPath = new HashMap<String, DocumentAccess>();

    /**
     * Absolute path of primary external storage with a trailing slash, computed once at class
     * load. The path helpers strip this prefix to get a volume-relative path.
     */
    public static String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";


    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile FileAccessUtil instance;


    public static final Uri externalTreeUri = new Uri.Builder().scheme("content").authority(EXTERNAL_STORAGE_PROVIDER_AUTHORITY).appendPath("tree").appendPath("primary:").build();
    public static final String ANDROID_DATA_DIR = "Android/data";
    public static final Uri androidDataUri = new Uri.Builder().scheme("content").authority(EXTERNAL_STORAGE_PROVIDER_AUTHORITY).appendPath("tree").appendPath("primary:" + ANDROID_DATA_DIR).build();
    public static final String androidDataUriString = androidDataUri.toString();
    public static final String ANDROID_OBB_DIR = "Android/obb";

    public static final Uri  obbUri = new Uri.Builder().scheme("content").authority(EXTERNAL_STORAGE_PROVIDER_AUTHORITY).appendPath("tree").appendPath("primary:" + ANDROID_OBB_DIR).build();
    public static final String obbUriString = obbUri.toString();


    public static final Uri androidDataDocUri = new Uri.Builder().scheme("content").authority(EXTERNAL_STORAGE_PROVIDER_AUTHORITY).appendPath("tree").appendPath("primary:" + ANDROID_DATA_DIR)
            .appendPath(DOCUMENT_PATH).appendPath(PRIMARY_VOLUME_ROOT).build();
    public static final String androidDataDocString = androidDataDocUri.toString();
    /**
     * pathOf cuts this many characters off a document URI. Uri.Builder encodes the last segment as
     * primary%3A, and a child id such as primary:Android/data/com.x encodes to that same prefix
     * followed by Android%2Fdata%2Fcom.x, which URLDecoder turns back into Android/data/com.x.
     */
    public static final int androidDataPrefixLength = androidDataDocString.length();


    public static final Uri obbDocUri = new Uri.Builder().scheme("content").authority(EXTERNAL_STORAGE_PROVIDER_AUTHORITY).appendPath("tree").appendPath("primary:" + ANDROID_OBB_DIR)
            .appendPath(DOCUMENT_PATH).appendPath(PRIMARY_VOLUME_ROOT).build();
    public static final String obbDocString = obbDocUri.toString();
    public static final int obbPrefixLength = obbDocString.length();

    /**
     * Both request codes are 3000, so the REQUEST_OBB_PERMISSION check in onPickerResult also
     * matches results started by requestAndroidDataAccess.
     */
    private static final int REQUEST_OBB_PERMISSION  = 3000;
    private static final int REQUEST_DATA_PERMISSION = 3000;

    private static final String PRIMARY_VOLUME_ANDROID_DATA_PATH = String.format("%s%s", storageRoot, ANDROID_DATA_DIR);

    private FileAccessUtil() {}

    /**
     * Builds a document URI in the tree for Android/obb/<package> or Android/data/<package> whose
     * document id is only the volume root primary:. cacheDocument uses the length of its string
     * form as the prefix to strip. For example, com.x with obb true gives tree id
     * primary:Android/obb/com.x and document id primary:. URLDecoder.decode turns any percent
     * escapes or + in the composed path into literal characters before Uri.Builder re-encodes
     * them.
     */
    public static Uri obbOrDataUri(String obbPackage, boolean obb) {

        String packagePath = obb ? ANDROID_OBB_DIR : ANDROID_DATA_DIR;
        packagePath += "/";
        packagePath += obbPackage;
        return new Uri.Builder().scheme("content")
                .authority(EXTERNAL_STORAGE_PROVIDER_AUTHORITY)
                .appendPath("tree")
                .appendPath(String.format("primary:%s", URLDecoder.decode(packagePath)))
                .appendPath("document")
                .appendPath(String.format("primary:%s", ""))
                .build();
    }

    /**
     * Uses the same tree as obbOrDataUri, but the document id names the package folder itself, so
     * the URI addresses that directory. For example, com.x with obb false gives both tree id and
     * document id primary:Android/data/com.x.
     */
    public static Uri packageDocumentUri(String pkgName, boolean obb)
        {
        String packagePath = obb ? ANDROID_OBB_DIR : ANDROID_DATA_DIR;
        packagePath += "/";
        packagePath += pkgName;

        return new Uri.Builder().scheme("content")
                .authority(EXTERNAL_STORAGE_PROVIDER_AUTHORITY)
                .appendPath("tree")
                .appendPath(String.format("primary:%s", URLDecoder.decode(packagePath)))
                .appendPath("document")
                .appendPath(String.format("%s:%s",
                        "primary",
                        URLDecoder.decode(packagePath)))
                .build();
        }


    /**
     * Converts an absolute or volume-relative path into a content URI of the given kind, such as
     * tree or document, on the primary volume. If storageRoot is /storage/emulated/0/, then
     * /storage/emulated/0/Android/obb becomes the segment type followed by primary:Android/obb.
     */
    public static Uri buildAuthorityUri(String type, String path) {

        // replace removes every occurrence of storageRoot, not only a leading one. The next check
        // drops a leading slash left on paths that were already relative.
        path = path.replace(FileAccessUtil.storageRoot, "");
        if(path.startsWith("/")) {
            path = path.substring(1);
        }

        return new Uri.Builder().scheme("content")
                .authority(EXTERNAL_STORAGE_PROVIDER_AUTHORITY)
                .appendPath(type)
                .appendPath(String.format("%s:%s",
                        PRIMARY_VOLUME_NAME,
                        URLDecoder.decode(path)))
                .build();
    }

    /**
     * Returns the cached root for the Android/data tree, creating it from androidDataUri on first
     * use with the application context. A null from fromTreeUri is stored but looks the same as a
     * miss, so later calls try again.
     */
    public DocumentAccess getAndroidDataRoot(Context context)
        {
        DocumentAccess root = FileAccessUtil.getInstance().getRoot(androidDataUriString);

        if(root == null)
            {
            root = DocumentAccess.fromTreeUri(context.getApplicationContext(), androidDataUri);
            putRoot(androidDataUriString, root);
            }

        return root;
        }


    /**
     * Builds the tree URI for a folder under external storage and returns the root document URI
     * derived from it, which the picker uses as its starting location. The absolute path from File
     * goes through treeUriForPath, which strips storageRoot off again.
     */
    private static Uri rootUriFor(Context context, String volumePath) {
        File treeRoot = new File(Environment.getExternalStorageDirectory(), volumePath);
        return DocumentAccess.fromTreeUri(context, treeUriForFile(treeRoot)).getUri();
    }

    public static Uri treeUriForFile(File treeRoot) {
        return treeUriForPath(treeRoot.getAbsolutePath());
    }

    /**
     * Compares the string form of each persisted read grant exactly with treeUriString, so the
     * argument must be a full URI string such as obbUriString, not a file path or part of a URI.
     * Returns false below API 19, where getPersistedUriPermissions does not exist.
     */
    public static boolean hasPersistedPermissionForPath(Context context, String treeUriString) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }

        ContentResolver resolver = context.getContentResolver();
        List<UriPermission> permissions = resolver.getPersistedUriPermissions();

        for (UriPermission perm: permissions) {
            if (perm.isReadPermission()) {
                if(perm.getUri().toString().equals(treeUriString)) {
                    return true;
                }
            }
        }

        return false;
    }
    /**
     * Does the same check using Uri.equals. Only grants with read permission count, and a grant on
     * a parent tree does not match a child URI.
     */
    public static boolean hasPersistedPermission(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        List<UriPermission> permissions = resolver.getPersistedUriPermissions();

        for (UriPermission perm: permissions) {
            if (perm.isReadPermission()) {
                if(perm.getUri().equals(uri)) {
                    return true;    // Yes, the uri has read permission
                }
            }
        }

        return false;   // Permission not found
    }

    /**
     * Opens the picker at the Android/data root document with result code REQUEST_DATA_PERMISSION.
     */
    public static void requestAndroidDataAccess(Activity activity) {
        Uri uri = rootUriFor(activity, ANDROID_DATA_DIR);
        startTreePicker(activity, REQUEST_DATA_PERMISSION, uri);
    }

    public static void requestObbAccess(Activity activity) {
        Uri uri = rootUriFor(activity, ANDROID_OBB_DIR);
        startTreePicker(activity, REQUEST_OBB_PERMISSION, uri);
    }

    /**
     * Launches the system folder picker asking for read, write, persistable and prefix grants. The
     * result arrives in the activity's onActivityResult with requestId and is meant for
     * onPickerResult. EXTRA_INITIAL_URI is added only from API 26, where it exists, so older
     * devices open at the picker's default location.
     */
    public static void startTreePicker(Activity activity, int requestId, Uri initialUri) {

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        }

        activity.startActivityForResult(intent, requestId);
    }

    /**
     * Persists the grant for the chosen tree so it survives restarts, then runs obbAccessSuccess.
     * Only the read and write bits of the result flags are passed to takePersistableUriPermission.
     * data must not be null. A result with no URI, or with another request code, does nothing and
     * the callback is not run.
     */
    public static void onPickerResult(Context context, int requestCode, Intent data, Runnable obbAccessSuccess) {

        Uri treeUri = data.getData();

        if (requestCode == REQUEST_OBB_PERMISSION) {
            if (treeUri != null) {
                int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                context.getContentResolver().takePersistableUriPermission(treeUri, flags);
                if(obbAccessSuccess != null) {
                    obbAccessSuccess.run();
                }
            }
        }
    }

    /**
     * For example, storageRoot followed by Android/obb becomes tree id primary:Android/obb, the
     * same URI as obbUri.
     */
    public static Uri treeUriForPath(String volumePath) {

        volumePath = volumePath.replace(FileAccessUtil.storageRoot, "");
        if(volumePath.startsWith("/")) {
            volumePath = volumePath.substring(1);
        }

        return new Uri.Builder().scheme("content")
                .authority(EXTERNAL_STORAGE_PROVIDER_AUTHORITY)
                .appendPath("tree")
                .appendPath(String.format("%s:%s",
                        PRIMARY_VOLUME_NAME,
                        URLDecoder.decode(volumePath)))
                .build();
    }

    public static Uri treeUri(String volumePath) {

        // These two wrappers differ only in the path kind passed to buildAuthorityUri.
        return buildAuthorityUri("tree", volumePath);
    }

    public static Uri documentUri(String volumePath) {

        return buildAuthorityUri("document", volumePath);
    }

    // Walks the document tree and records every entry below it, skipping the entry whose relative path equals skipPath.
    public static void collectDocuments(HashMap<String, ObbEntry> map, DocumentAccess doc, String skipPath) {

        // The document's full content URI; the prefix removed below leaves its encoded
        // volume-relative id.
        String trimmedPath = doc.getUri().toString();

        // The prefix is chosen by what the URI starts with. Anything not under the Android/data
        // document prefix is treated as under the obb one, and only that prefix's length is
        // removed.
        String patternString = trimmedPath.startsWith(androidDataDocString) ? androidDataDocString : obbDocString;

        trimmedPath = trimmedPath.substring(patternString.length());
        // After decoding, trimmedPath is volume-relative, for example Android/obb/com.x/main.obb.
        // The File built from it gives the absolute path used as the map key.
        trimmedPath = URLDecoder.decode(trimmedPath);

        File file = new File(Environment.getExternalStorageDirectory(), trimmedPath);

        String name = file.getName();

        // The comparison is against the relative path, such as Android/obb/com.x, and returning
        // here also skips the whole subtree below that entry. When skipPath is null, as from the
        // four-argument resolveDocument overload, nothing is skipped.
        if(trimmedPath.equals(skipPath)) {
            return;
        }

        // The directory flag comes from the document, since the file API may be denied the real path.
        ObbEntry obbEntry = new ObbEntry(true, doc.isDirectory(), doc, name, file.getAbsolutePath());
        map.put(file.getAbsolutePath(), obbEntry);
        if (obbEntry.isDirectory) {
            DocumentAccess[] files = doc.listFiles();

            // Recursion is depth-first, and each level makes its own child query through
            // listFiles.
            for (int j = 0; j < files.length; j++) {
                collectDocuments(map, files[j], skipPath);
            }
        }
    }


    /**
     * Returns the ObbEntry for file. If the file has no entry yet, it first creates its SAF
     * document and, recursively, any missing ancestor directories. Recursion stops at the first
     * ancestor already in map, so the map must already hold an ancestor such as the package folder
     * added by resolveDocument or resolvePackageDocument. For example, with Android/obb/com.x
     * mapped, caching .../com.x/a/b.obb creates a, then b.obb.
     */
    public static ObbEntry cacheFile(HashMap<String, ObbEntry> map, File file, boolean isDirectory) {

        String name = file.getAbsolutePath();
        ObbEntry result = map.get(name);

        String childName = file.getName();

        if(result == null) {

            File parentFile = file.getParentFile();

            ObbEntry parent = cacheFile(map, parentFile, true);

            DocumentAccess document = isDirectory ? parent.document.createDirectory(childName) : parent.document.createFile("*/*", childName);

            result = new ObbEntry(false, isDirectory, document, childName, name);

            // Caching the new entry lets later files in the same folder reuse it as their parent
            // instead of creating the directory again.
            map.put(name, result);
        }

        return result;
    }


    /**
     * Records pkgDoc under its absolute path. The prefix removed is the length of the obbOrDataUri
     * string for the same package, whose document id is only primary:. For the URI from
     * packageDocumentUri, the remainder therefore decodes to the package's volume-relative path, for
     * example Android/obb/com.x.
     */
    private static void cacheDocument(HashMap<String, ObbEntry> map, DocumentAccess pkgDoc, boolean obb, String packageName) {

        Uri uri = obbOrDataUri(packageName, obb);

        String trimmedPath = uri.toString();
        trimmedPath = pkgDoc.getUri().toString().substring(trimmedPath.length());
        trimmedPath = URLDecoder.decode(trimmedPath);

        File file = new File(Environment.getExternalStorageDirectory(), trimmedPath);

        LogUtil.info("xxxxxxxxxx" , file.isDirectory(), pkgDoc.isDirectory());

        ObbEntry obbEntry = new ObbEntry(true, pkgDoc.isDirectory(), pkgDoc, packageName, file.getAbsolutePath());
        map.put(obbEntry.path, obbEntry);
    }

    public DocumentAccess getRoot(String uri) {

        // Lookup and store into documentsByPath, shared by the two root getters.
        return documentsByPath.get(uri);
    }

    public void putRoot(String uri, DocumentAccess root) {

        documentsByPath.put(uri, root);
    }

    /**
     * Overload that passes null as the path to skip, so collectDocuments records every entry below
     * the package folder.
     */
    public static DocumentAccess resolveDocument(Context activity, HashMap<String, ObbEntry> map, boolean obb, String obbPackage) {

        return resolveDocument(activity, map, obb, obbPackage, null);
    }

    /**
     * Finds the folder named obbPackage directly under the Android/obb or Android/data root, which
     * needs a grant on that root tree. If the folder exists, its whole subtree is recorded in map,
     * skipping the entry at skipPath. Otherwise the folder is created and recorded alone. Either
     * way the package document is returned.
     */
    public static DocumentAccess resolveDocument(Context activity, HashMap<String, ObbEntry> map, boolean obb, String obbPackage, String skipPath) {

        FileAccessUtil instance = FileAccessUtil.getInstance();
        DocumentAccess documentRef = (obb) ? instance.getObbRoot(activity) : instance.getAndroidDataRoot(activity);

        DocumentAccess pkgDoc = documentRef.findFile(obbPackage);
        if(pkgDoc != null && pkgDoc.exists()) {

            collectDocuments(map, pkgDoc, skipPath);
        }
        else {

            pkgDoc = documentRef.createDirectory(obbPackage);

            // pathOf turns the new document's URI back into an absolute path, so this entry is
            // keyed the same way as those from collectDocuments.
            String name = pathOf(pkgDoc, obb);

            ObbEntry obbEntry = new ObbEntry(false, true, pkgDoc, obbPackage, name);
            map.put(obbEntry.path, obbEntry);
        }

        return pkgDoc;
    }

    public DocumentAccess getObbRoot(Context context)
        {
        // Uses the same lazy caching as getAndroidDataRoot, keyed by obbUriString and built from
        // obbUri.
        DocumentAccess root = FileAccessUtil.getInstance().getRoot(obbUriString);

        if(root == null)
            {
            root = DocumentAccess.fromTreeUri(context.getApplicationContext(), obbUri);
            putRoot(obbUriString, root);
            }

        return root;
        }

    /**
     * Addresses the package folder directly through a tree URI scoped to that folder from
     * packageDocumentUri, so it works with a grant on the package folder alone. An existing folder is
     * recorded through cacheDocument. A missing one is only logged, and the document is returned
     * either way, so callers check exists themselves.
     */
    public static DocumentAccess resolvePackageDocument(Context context, HashMap<String, ObbEntry> map, boolean obb, String packageName) {

        String packageUri = packageDocumentUri(packageName, obb).toString();

        context.getApplicationContext().getObbDir();

        TreeDocument pkgDoc = new TreeDocument(null, context, packageDocumentUri(packageName, obb));

        if(pkgDoc.exists()) {

            cacheDocument(map, pkgDoc, obb, packageName);
        }
        else {

            Log.i("CopyObbHelper", "pkgDoc.exists()" + pkgDoc.exists() + packageUri);
        }

        return pkgDoc;
    }



    /**
     * Uses double-checked locking. The unsynchronized read covers the common case, and the second
     * read inside the lock stops two threads that both saw null from creating two instances.
     */
    public static FileAccessUtil getInstance() {

        FileAccessUtil local = instance;

        if (local == null) {
            synchronized (FileAccessUtil.class) {
                local = instance;
                if (local == null) {
                    instance = local = new FileAccessUtil();
                }
            }
        }

        return local;
    }

    /**
     * Opens the document through the content resolver in a stream that closes its descriptor with
     * it. overwrite true selects mode rw, which opens without truncating and writes from the end,
     * and false selects rwt, which truncates first. Throws FileNotFoundException when the provider
     * cannot open the document.
     */
    public static FileOutputStream openDescriptorStream(Context context, DocumentAccess documentRef, boolean overwrite) throws IOException {

        String mode = overwrite ? "rw" : "rwt";

        ContentResolver contentResolver = context.getApplicationContext().getContentResolver();

        ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor(documentRef.getUri(), mode);

        FileOutputStream stream = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);
        if (overwrite) {
            stream.getChannel().position(stream.getChannel().size());
        }
        return stream;
    }

    /**
     * Paths under the SAF trees take the entry from previouslyChecked, or create it with
     * cacheFile, then mark it writable and open it with append passed as the overwrite flag. Other
     * paths use a plain FileOutputStream, appending when append is true, after creating the parent
     * directories. For example, a new
     * .../Android/obb/com.x/a.obb, with com.x already mapped, is created as a document and then
     * opened.
     */
    public static FileOutputStream openOutputStreamAt(Context context, HashMap<String, ObbEntry> previouslyChecked, String filename, boolean isUnderObbDir, boolean directory, boolean append) throws IOException {

        File file = new File(filename);
        if (isUnderObbDir) {

            ObbEntry result = previouslyChecked.get(file.getAbsolutePath());

            if(result == null) {
                result = cacheFile(previouslyChecked, file, directory);
            }

            result.writable = true;

            return FileAccessUtil.openDescriptorStream(context, result.document, append);
        }
        else {
            // getParentFile is null for a bare file name, so filename must include a directory.
            // The mkdirs result is ignored; if the folder is still missing, the FileOutputStream
            // constructor throws FileNotFoundException.
            file.getParentFile().mkdirs();
            return new FileOutputStream(file, append);
        }
    }

    /**
     * Reverses the URI encoding: it strips the fixed obb or data document prefix, decodes the rest
     * and resolves it against external storage. For example,
     * .../document/primary%3AAndroid%2Fobb%2Fcom.x becomes <external storage>/Android/obb/com.x.
     * Only the prefix length is used, not its content, so doc must belong to the tree that isObb
     * names.
     */
    public static String pathOf(DocumentAccess doc, boolean isObb) {

        String path = doc.getUri().toString();
        int prefixLength = isObb ? obbPrefixLength : androidDataPrefixLength;
        path = path.substring(prefixLength);
        path = URLDecoder.decode(path);

        File file = new File(android.os.Environment.getExternalStorageDirectory(), path);
        return file.getAbsolutePath();
    }


}
