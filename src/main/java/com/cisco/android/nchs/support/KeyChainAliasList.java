/*
 * Keeps a set of KeyChain alias strings in memory, loaded once from a Java-serialized file when
 * the object is built. After that, the file is rewritten in full whenever add changes the set, or
 * delete removes an entry. A missing or unreadable file gives an empty set rather than an error.
 * Write failures are only logged, so the in-memory set can hold entries the file lacks. get
 * returns a copy, so callers cannot change the stored set through it.
 */
package com.cisco.android.nchs.support;

import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps track of KeyChain certificate aliases and persists them to a file.
 */
public class KeyChainAliasList {

    private final static String ENTITY_NAME = "KeyChainAliasList";
    private final Set<String> mAliasList;
    private transient File mPersistFile;

    public KeyChainAliasList(File persistFile) {
        if (persistFile == null) {
            throw new IllegalArgumentException("null persist file.");
        }
        // load receives the file as a parameter because mPersistFile is only assigned after load
        // returns.
        mAliasList = load(persistFile);
        mPersistFile = persistFile;
    }

    private Set<String> load(File persistFile) {
        FileInputStream fIn = null;
        ObjectInputStream oIn = null;
        Set<String> aliasList = null;
        try {
            fIn = new FileInputStream(persistFile);
            oIn = new ObjectInputStream(fIn);
            // A file holding anything other than a Set fails this cast with ClassCastException.
            // The generic catch below logs it, and the method falls back to an empty set.
            aliasList = (Set<String>)oIn.readObject();
        } catch (FileNotFoundException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, persistFile + " does not exist.");
        } catch (Exception e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to deserialized " + persistFile, e);
        } finally {
            try {
                if (fIn != null) {
                   fIn.close();
                }
                if (oIn != null) {
                    oIn.close();
                }
            } catch (IOException e) {
                //Swallow this, the files should close, if they don't there is not much we can do about it.
            }
            // Running in finally guarantees a non-null set on every path, including a missing or
            // corrupt file.
            if (aliasList == null) {
                aliasList = new HashSet<String>();
            }
        }
        return aliasList;
    }

    public void add(String alias) {
        mAliasList.add(alias);
        // The whole set is written again even when the alias was already present and the set did
        // not change.
        persist();
    }

    public Set<String> get() {
        // Returns a fresh HashSet so that changes made by the caller never reach mAliasList or the
        // file.
        return new HashSet<String>(mAliasList);
    }

    /**
     * @return true if the alias value was removed.
     */
    public boolean delete(String alias) {
        boolean aliasDeleted = mAliasList.remove(alias);
        if (aliasDeleted) {
            // The file is written only when an entry was actually removed. Deleting an unknown
            // alias just logs and returns false.
            persist();
        } else {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Did not find KeyChain alias: " + alias);
        }

        return aliasDeleted;
    }
    public boolean contains(String alias) {
        return mAliasList.contains(alias);
    }

    private void persist() {
        FileOutputStream fOut = null;
        ObjectOutputStream oOut = null;
        try {
            fOut = new FileOutputStream(mPersistFile);
            oOut = new ObjectOutputStream(fOut);
            // The entire live set is serialized each time, replacing whatever the file held
            // before.
            oOut.writeObject(mAliasList);
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Successfully persisted VPN connections");
        } catch (Exception e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to key chain alias to: " + mPersistFile);
        } finally {
            try {
                if (oOut != null) {
                    oOut.close();
                }
                if (fOut != null) {
                    fOut.close();
                }
            } catch (IOException e) {
                //Swallow this, the files should close, if they don't there is not much we can do about it.
            }
        }
    }
}
