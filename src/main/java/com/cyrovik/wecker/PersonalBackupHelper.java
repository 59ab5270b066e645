/*
 * Backs up and restores the app's preference files through one encrypted file on external storage.
 * backup turns every file named by Var.getPrefFiles into an XML document, with a pref element per
 * file and a typed setting element per key, encrypts it with DES and writes it to getBackupFile.
 * restore reverses this: it reads, decrypts and parses the file, refuses backups with a version
 * code above 158, clears and refills the preferences, then has AppUpdater migrate from the
 * backed-up version. getType, getValue and putKey share the same type tags, so values read back as
 * the type they were written with.
 */
package com.cyrovik.wecker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class PersonalBackupHelper {
    private static final String TAG = "PersonalBackupHelper";

    /**
     * These element, attribute and type names are what the backup XML is written and read with;
     * changing one makes existing backup files restore differently.
     */
    private static String ATTR_KEY = "key";
    private static String ATTR_FILE_NAME = "filename";
    private static String ATTR_TYPE = "type";
    private static String NODE_SETTING = "setting";
    private static String NODE_PREF = "pref";
    private static String NODE_STRING = "stringnode";
    private static String TYPE_STRING = "string";
    private static String TYPE_BOOLEAN = "boolean";
    private static String TYPE_INTEGER = "integer";
    private static String TYPE_FLOAT = "float";
    private static String TYPE_LONG = "long";
    private static String TYPE_STRING_SET = "stringset";
    /**
     * Key text for both encrypt and decrypt; DESKeySpec uses its first 8 UTF-8 bytes, so a backup
     * only decrypts with the same value.
     */
    private static String apfelMusSalat = "BACKUP_KEY_PLACEHOLDER";

    private static final String ATTR_VERSION_NAME = "versionname";
    private static final String ATTR_VERSION_CODE = "versioncode";

    private Context context;
    /**
     * Filled once in the constructor; backup writes these files, and restore clears them before
     * refilling.
     */
    private String[] prefFiles;

    public PersonalBackupHelper(Context context) {
        this.context = context;
        prefFiles = Var.getPrefFiles(context);
    }

    /**
     * Returns the file's absolute path, or null if any step throws. If encrypt returns null, the
     * write fails inside writeToDisk, and that too ends in null here.
     */
    public String backup() {
        try {
            String backup = createReadableBackupFile();
            byte[] encrypted = encrypt(backup, apfelMusSalat);

            File file = getBackupFile();
            writeToDisk(encrypted, file);
            return file.getAbsolutePath();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The file backup() writes.
     */
    public static File getBackupFile() {
        // A fixed name in the root of external storage, so each backup overwrites the one before.
        return new File(Environment.getExternalStorageDirectory(), "speaking_alarm_clock_backup.bak");
    }

    /**
     * @return 0 falls erfolgreich, 1 bei einem Fehler und 2 bei ungültiger AppVersion
     */
    public int restore(File external) {
        // Every failure lands in the catch. decrypt returns null on crypto errors, so new
        // String(null) throws and the result is 1. IllegalVersionException, which
        // restoreFromReadableBackupFile rethrows unchanged, gives 2; other errors arrive wrapped
        // in IllegalStateException and give 1.
        try {
            byte[] encrypted = readFromDisk(external);
            byte[] backup = decrypt(encrypted, apfelMusSalat);

            restoreFromReadableBackupFile(new String(backup));
        } catch (Throwable e) {
            e.printStackTrace();
            Log_.e(e, context);
            if (e instanceof IllegalVersionException) {
                return 2;
            } else {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Cipher.getInstance("DES") takes the provider's default mode and padding, and decrypt asks
     * for the same transformation. Each checked crypto exception is printed and turned into a null
     * return.
     */
    private byte[] encrypt(byte[] raw, String key) {
        try {
            DESKeySpec dks = new DESKeySpec(key.getBytes("UTF-8"));
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            SecretKey sk = skf.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, sk);
            return cipher.doFinal(raw);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The text is encoded as UTF-8 before it is encrypted.
     */
    private byte[] encrypt(String text, String key) {
        try {
            return encrypt(text.getBytes("UTF-8"), key);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Mirrors encrypt in DECRYPT_MODE. A wrong key or a damaged file usually shows up as
     * BadPaddingException, which is printed and turned into null.
     */
    private byte[] decrypt(byte[] raw, String key) {
        try {
            DESKeySpec dks = new DESKeySpec(key.getBytes("UTF-8"));
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            SecretKey sk = skf.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, sk);
            return cipher.doFinal(raw);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The root prefs element carries version name 2.0.28 and code 158, which restore reads back to
     * refuse newer backups and to drive AppUpdater. For example, an int 5 under key k becomes a
     * setting element with type integer, key k and text 5.
     */
    private String createReadableBackupFile() {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder db = dbFactory.newDocumentBuilder();
            Document doc = db.newDocument();
            Element root = doc.createElement("prefs");
            root.setAttribute(ATTR_VERSION_NAME, "2.0.28");
            root.setAttribute(ATTR_VERSION_CODE, String.valueOf(158));
            doc.appendChild(root);
            for (String prefFile : prefFiles) {
                Element prefElement = doc.createElement(NODE_PREF);
                prefElement.setAttribute(ATTR_FILE_NAME, prefFile);
                root.appendChild(prefElement);

                SharedPreferences prefs = context.getSharedPreferences(prefFile,
                        Context.MODE_PRIVATE);
                Set<String> keysSet = prefs.getAll().keySet();
                for (String key : keysSet) {
                    String type = getType(prefs, key);
                    Element node = doc.createElement(NODE_SETTING);
                    node.setAttribute(ATTR_TYPE, type);
                    node.setAttribute(ATTR_KEY, key);
                    // Each member of a string set gets its own stringnode child, so members stay
                    // separate on restore; a null set leaves the setting element empty.
                    if (!type.equals(TYPE_STRING_SET)) {
                        String value = getValue(prefs, key, type);
                        node.appendChild(doc.createTextNode(value));
                    } else {
                        Set<String> set = prefs.getStringSet(key, null);
                        if (set != null) {
                            for (String text : set) {
                                Element stringNode = doc.createElement(NODE_STRING);
                                stringNode.appendChild(doc.createTextNode(text));
                                node.appendChild(stringNode);
                            }
                        }
                    }
                    prefElement.appendChild(node);
                }
            }

            // A default Transformer writes the DOM out as a string. On parser or transformer
            // errors null is returned instead, and backup then fails when it encrypts it.
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            return writer.toString();

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        return null;

    }

    private void restoreFromReadableBackupFile(String filecontents) throws IllegalVersionException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory
                .newInstance();
        try {
            // DOCTYPE verbieten, damit keine externen Entities geladen werden
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(filecontents)));
            // The document's first child is read as the prefs root. getAttribute gives an empty
            // string when versioncode is missing, so such backups count as version 1.
            Node root = doc.getFirstChild();

            int previousVersion;
            String versionCodeStr = ((Element) root).getAttribute(ATTR_VERSION_CODE);
            if (versionCodeStr != null && !versionCodeStr.isEmpty()) {
                previousVersion = Integer.valueOf(versionCodeStr);
            } else {
                previousVersion = 1;
            }

            String versionName = ((Element) root).getAttribute(ATTR_VERSION_NAME);
            Log_.d(TAG, "Stelle wieder her von " + previousVersion + " (" + versionName + ") zu 158", context);
            // A newer backup is refused before any preference is touched, because the clearing
            // below comes after this check.
            if (previousVersion > 158) {
                throw new IllegalVersionException(previousVersion, versionName);
            }
            Node prefsNode = root.getFirstChild();
            // Every known file is emptied first, so keys that are missing from the backup do not
            // survive the restore.
            for (String file : prefFiles) {
                SharedPreferences prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.clear();
                editor.commit();
            }

            // Child nodes are matched by name, so whitespace text nodes and unknown elements
            // between pref and setting elements are skipped.
            while (prefsNode != null) {
                if (prefsNode.getNodeName().equals(NODE_PREF)) {
                    String prefsFileName = ((Element) prefsNode).getAttribute(ATTR_FILE_NAME);
                    SharedPreferences prefs = context.getSharedPreferences(prefsFileName,
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.clear();
                    Node settingsNode = prefsNode.getFirstChild();
                    while (settingsNode != null) {
                        if (settingsNode.getNodeName().equals(NODE_SETTING)) {
                            String key = ((Element) settingsNode).getAttribute(ATTR_KEY);
                            String type = ((Element) settingsNode).getAttribute(ATTR_TYPE);
                            if (!type.equals(TYPE_STRING_SET)) {
                                String value = settingsNode.getTextContent();
                                putKey(editor, key, value, type);
                            } else {
                                Set<String> set = new HashSet<>();
                                Node stringNode = settingsNode.getFirstChild();
                                while (stringNode != null) {
                                    if (stringNode.getNodeName().equals(NODE_STRING)) {
                                        set.add(stringNode.getTextContent());
                                    }
                                    stringNode = stringNode.getNextSibling();
                                }
                                editor.putStringSet(key, set);
                            }

                            // A commit runs after each setting; the clear queued for this file
                            // takes effect with the first commit, and later commits only add keys.
                            editor.commit();
                        }
                        settingsNode = settingsNode.getNextSibling();
                    }
                }
                prefsNode = prefsNode.getNextSibling();
            }

            // Migrates the restored values from the backed-up version to 158, as onCreate does
            // after an app update.
            new AppUpdater(context).updateApp(previousVersion, 158);

            Log_.d(TAG, "Restore from " + previousVersion + " (" + versionName + ") to 158 was successfull", context);
        } catch (IllegalVersionException e) {
            Log_.e(e, context);
            Log_.d(TAG, "Restore : " + filecontents, context);
            throw e;
        } catch (Throwable e) {
            Log_.e(e, context);
            e.printStackTrace();
            Log_.d(TAG, "Restore : " + filecontents, context);
            throw new IllegalStateException(e);
        }

    }

    /**
     * Returns the first direct child whose name matches name ignoring case, or null;
     * getChildTextContent then throws NullPointerException when there is no such child.
     */
    private Node getChild(Node generationNode, String name) {
        Node child = generationNode.getFirstChild();
        while (child != null) {
            if (child.getNodeName().equalsIgnoreCase(name)) {
                return child;
            }
            child = child.getNextSibling();
        }
        return null;
    }

    private String getChildTextContent(Node generationNode, String name) {
        return getChild(generationNode, name).getTextContent();
    }

    /**
     * Turns the stored value into text for the XML. The defaults only matter for a missing key;
     * keys come from getAll here. Unknown and string-set types give null.
     */
    private static String getValue(SharedPreferences prefs, String key, String type) {
        if (type.equals(TYPE_BOOLEAN)) {
            return String.valueOf(prefs.getBoolean(key, false));
        }
        if (type.equals(TYPE_FLOAT)) {
            return String.valueOf(prefs.getFloat(key, 0.0f));
        }
        if (type.equals(TYPE_INTEGER)) {
            return String.valueOf(prefs.getInt(key, 0));
        }
        if (type.equals(TYPE_LONG)) {
            return String.valueOf(prefs.getLong(key, 0));
        }
        if (type.equals(TYPE_STRING)) {
            return prefs.getString(key, "");
        }
        return null;
    }

    /**
     * Parses the text back into its type; a malformed number throws NumberFormatException, which
     * restoreFromReadableBackupFile wraps. An unknown type is logged and the key is skipped.
     */
    private static void putKey(SharedPreferences.Editor editor, String key, String value, String type) {
        if (type.equals(TYPE_INTEGER)) {
            editor.putInt(key, Integer.valueOf(value));
        } else if (type.equals(TYPE_FLOAT)) {
            editor.putFloat(key, Float.valueOf(value));
        } else if (type.equals(TYPE_STRING)) {
            editor.putString(key, value);
        } else if (type.equals(TYPE_BOOLEAN)) {
            editor.putBoolean(key, Boolean.valueOf(value));
        } else if (type.equals(TYPE_LONG)) {
            editor.putLong(key, Long.valueOf(value));
        } else {
            Log.e(TAG,"Illegal type " + type);
        }
    }


    /**
     * Decides the type from the runtime class of the stored object in getAll; an object of no
     * listed class is logged and gives null.
     */
    private static String getType(SharedPreferences sharedPrefs, String key) {
        Map<String, ?> map = sharedPrefs.getAll();
        Object object = map.get(key);
        if (object instanceof String) {
            return TYPE_STRING;
        } else if (object instanceof Boolean) {
            return TYPE_BOOLEAN;
        } else if (object instanceof Long) {
            return TYPE_LONG;
        } else if (object instanceof Float) {
            return TYPE_FLOAT;
        } else if (object instanceof Integer) {
            return TYPE_INTEGER;
        } else if(object instanceof Set) {
            return TYPE_STRING_SET;
        }
        Log.e(TAG,"No type found!");
        return null;
    }

    /**
     * FileOutputStream overwrites the file, and any failure is rethrown as IllegalStateException,
     * which backup turns into null.
     */
    private void writeToDisk(byte[] encrypted, File file) {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(encrypted);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }

    }

    private byte[] readFromDisk(File file) {
        // The buffer is sized to the file length, so readFully fills it only if the file does not
        // shrink while it is read; read errors are rethrown as IllegalStateException.
        byte[] b = new byte[(int) file.length()];
        try {
            DataInputStream contents = new DataInputStream(new FileInputStream(file));
            contents.readFully(b);
            contents.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
        return b;
    }

}
