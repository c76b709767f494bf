/*
 * Both methods take no arguments, so an implementer must already know which download they concern.
 */
package com.sylanix.apps.tamil.utils;

/**
 * Told by ZipFileDownloader when a zip has been downloaded and unpacked, or when it failed.
 */
public interface IZipFileDownloader {

    void zipFileDownloadCompleted();

    void zipFileFailed();
}
