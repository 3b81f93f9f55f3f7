/*
 * Unpacks a zip archive into a target folder with byte progress and a cancel flag, and inspects an
 * archive to suggest where it should go. extract walks the entries, skips any that resolve outside
 * the target, creates folders, writes apk entries to a shared apps folder under a hash-based name,
 * skips files already present with the same size, and reports the running byte count to a
 * ProgressListener. setCancelled may be called from another thread while extract checks the flag
 * between entries and between reads. getZipInfo sums entry sizes and picks an export folder from
 * the file entries' paths.
 */
package com.norvinor.assistant.util;

import android.os.Environment;

import com.norvinor.assistant.Entity.ZipModel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * Zip提取封装类,用户解压缩功能
 */
public class ZipExtractor {
	// Set from the UI thread while extract runs on a worker thread.
	private volatile boolean cancelled = false;
	private final String externalRoot = Environment.getExternalStorageDirectory().toString();
	private String errorMessage="";
	private String apkPath;
	private String appDataDir="/Android/data/com.norvinor.market/";

	private boolean isCancelled() {
		return cancelled;
	}

	public String getApkPath() {
		return apkPath;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	/**
	 * Canonical paths resolve names such as ../x and symlinks before comparing; the added
	 * separator stops /sdcard/t2 from matching a base of /sdcard/t.
	 */
	private static boolean isInsideDir(String basePath, File file) throws IOException {
		String path = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}

	public boolean extract(String zipPath, String targetDir,
			long totalSizeArchive, ProgressListener listener) {
		File zipFile = new File(zipPath);
		ZipFile zip = null;
		try {
			// Entry names are decoded as GBK.
			zip = new ZipFile(zipFile,"GBK");
			long extractedSize = 0;
			// A zero total is treated as failure before any progress is reported.
			if (totalSizeArchive == 0)
				return false;
			Enumeration<ZipEntry> entries = zip.getEntries();
			File entryFile;
			// Canonical form so isInsideDir compares like with like.
			String basePath = new File(targetDir + "/").getCanonicalPath();

			while (entries.hasMoreElements()) {
				if (isCancelled())
					break;
				ZipEntry entry = entries.nextElement();
				String entryName = entry.getName();

				String destFilePath = (targetDir + "/" + entryName).replace(
						"\\", "/");

				// Entries outside the target are skipped without adding their size, so progress
				// can end below the total.
				if (!isInsideDir(basePath, new File(destFilePath))) {
					continue;
				}

				/** 为目录则创建目录返回 */
				if (entry.isDirectory()) {
					entryFile = new File(destFilePath);
					if (!entryFile.exists()) {
						entryFile.mkdirs();
					}
					continue;
				}

				/** 文件则进行解压 */
				/** 验证时需要构造目标文件 */
				File dstFile;
				/** apk统一放置到apps目录 */
				if (entryName.toLowerCase().endsWith(".apk")) {
					String appsDirPath=externalRoot+appDataDir+"/apps/";
					File appsDir = new File(appsDirPath);
					if (!appsDir.exists()) {
						appsDir.mkdirs();
					}
					// The name is the hash code of the entry name joined with its size, so the
					// same apk at the same size maps to the same file and a repeat run finds it;
					// apkPath keeps the last apk seen.
					apkPath = appsDirPath +(entryName +entry.getSize()).hashCode() +".apk";
					dstFile = new File(apkPath);
				}
				else {
					dstFile = new File(destFilePath);
				}

				/** 由于存在文件重复的情况， 检查文件大小一致则直接跳过 */
				if (FileUtils.getFileSize(dstFile) == entry.getSize()) {
					extractedSize += entry.getSize();
					listener.onProgress(extractedSize);
					continue;
				} else {
					/** 处理子文件夹-entryName本身带相对路径 */
					if (entryName.contains("/") || entryName.contains("\\")) {
						int index = destFilePath.lastIndexOf("/");
						String dirName = destFilePath.substring(0, index);
						entryFile = new File(dirName);
						if (!entryFile.exists()) {
							entryFile.mkdirs();
						}

						// dstFile sends an apk to the apps folder even when it sits in a folder.
						try (BufferedOutputStream bos = new BufferedOutputStream(
								new FileOutputStream(dstFile));
							 BufferedInputStream bis = new BufferedInputStream(zip.getInputStream(entry))) {
							byte[] buffer = new byte[1024];
							// 计算该文件输出的大小
							int length = bis.read(buffer);
							int readCount = 0;
							while (length != -1) { // -1表示输入流已结束
								bos.write(buffer, 0, length);
								extractedSize += length;
								length = bis.read(buffer);

								// 解压到200次更新一次
								if(++readCount>200){
									listener.onProgress(extractedSize);
									readCount=0;
								}
								// A cancel stops mid-file and leaves a partial file; the outer
								// loop then stops at its next check and the run returns false.
								if (isCancelled())
									break;
							}
							listener.onProgress(extractedSize);
						}
					}
					/** 不带相对路径的创建文件 */
					else if (entryName.toLowerCase().endsWith(".apk")) {
						try (BufferedOutputStream bos = new BufferedOutputStream(
								new FileOutputStream(apkPath));
							 BufferedInputStream bis = new BufferedInputStream(zip.getInputStream(entry))) {
							byte[] buffer = new byte[1024];
							// 计算该文件输出的大小
							int length = bis.read(buffer);
							int readCount = 0;
							while (length != -1) { // -1表示输入流已结束
								bos.write(buffer, 0, length);
								extractedSize += length;
								length = bis.read(buffer);
								// 解压到200次更新一次
								if(++readCount>200){
									listener.onProgress(extractedSize);
									readCount=0;
								}
								if (isCancelled())
									break;
							}
							listener.onProgress(extractedSize);
						}
					} else {
					// 不带相对路径的非apk文件不解压,只计入进度
					extractedSize += entry.getSize();
					listener.onProgress(extractedSize);
					}
				}
			}
			// A cancelled run stops early and is no success.
			return !isCancelled();
		} catch (Exception ex) {
			// Any failure, such as an unreadable zip or a write error, ends the run with false and
			// keeps the message in errorMessage.
			errorMessage=ex.getMessage();
			return false;
		} finally {
			// Closes the archive on every path out, including the early false for a zero total.
			ZipFile.closeQuietly(zip);
		}
	}

	/*
	 * 获取Zip压缩文件信息
	 */
	public static ZipModel getZipInfo(String zipPath) {
		ZipModel zipModel = new ZipModel();
		String externalRoot = Environment.getExternalStorageDirectory()
				.toString();
		// 预设Zip包为根目录包
		String exportPath = "";
		// Only .gpk archives get the data or obb split; other archives whose entries have a path
		// go to the storage root.
		boolean isGameFile = zipPath.toLowerCase().endsWith(".gpk");
		ZipFile zipFile = null;
		try {
			// Opened without an explicit encoding, unlike extract.
			zipFile = new ZipFile(zipPath);
			Enumeration<ZipEntry> entries = zipFile.getEntries();
			long totalSize = 0;
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Every entry's size counts, folders included, giving the uncompressed total a
				// caller can pass to extract.
				totalSize += entry.getSize();
				String entryName = entry.getName();

				if (!entry.isDirectory()) {
					/** 只需要第一次计算 */
					if (!exportPath.equals(""))
						continue;

					// Entries without a separator leave exportPath empty, which keeps the archive
					// marked as a root-level package.
					if ((entryName.toLowerCase().contains("/") || entryName
							.toLowerCase().contains("\\"))) {
						// 非游戏文件解压到根目录
						if (!isGameFile) {
							exportPath = externalRoot;
						}
						/** 游戏文件进行目录分流,带android目录的条目不参与判断 */
						else if (exportPath.equals("")) {
							// An entry under an android folder decides nothing, so a later entry
							// is tried; for example game/files/save.dat gives Android/data and
							// game/main.obb gives Android/obb.
							if (!entryName.toLowerCase().contains("/android/")
									&& !entryName.toLowerCase().contains(
											"\\android\\")) {
								/** 游戏data放置data目录 */
								if (entryName.toLowerCase().contains(
										"/files/")
										|| entryName.toLowerCase().contains(
												"\\files\\")) {
									exportPath = externalRoot + "/Android/data";
								} else {
									exportPath = externalRoot + "/Android/obb";
								}
							}
						}
					}
				}
			}
			// 组建对象
			zipModel.setUnSize(totalSize);
			zipModel.setExportPath(exportPath);

			return zipModel;
		} catch (Exception ex) {
			// Any failure to read the archive returns null instead of a partial model.
			return null;
		} finally {
			ZipFile.closeQuietly(zipFile);
		}
	}

}
