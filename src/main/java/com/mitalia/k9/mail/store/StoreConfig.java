package com.mitalia.k9.mail.store;

import com.mitalia.k9.mail.NetworkType;

/**
 * What a store or transport needs to know of its account.
 */
public interface StoreConfig {
    String getEmail();

    String getStoreUri();

    String getTransportUri();

    boolean subscribedFoldersOnly();

    boolean useCompression(NetworkType type);

    boolean allowRemoteSearch();

    boolean isRemoteSearchFullText();

    boolean isPushPollOnConnect();

    int getDisplayCount();

    int getIdleRefreshMinutes();

    int getMaximumAutoDownloadMessageSize();

    String getDraftsFolderName();

    String getInboxFolderName();

    String getOutboxFolderName();

    void setArchiveFolderName(String name);

    void setDraftsFolderName(String name);

    void setInboxFolderName(String name);

    void setAutoExpandFolderName(String name);

    void setSentFolderName(String name);

    void setSpamFolderName(String name);

    void setTrashFolderName(String name);
}
