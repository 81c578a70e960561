/*
 * Decides whether local content is stale by comparing timestamp strings. Server times come from
 * small text files: lmt.txt for the site or a channel, clmt.txt for a channel together with what
 * lies below it, and name_lmt.txt for a document. getServerUpdateTime downloads each one through
 * HttpClient.post to a temp file, reads it as UTF-8 and then deletes it. Local times are read from
 * a path given by the caller, and every failure yields "", which isNeedUpdate treats as a reason
 * to update.
 */
package com.calbedor.moe.manage;

import android.content.Context;

import com.calbedor.service.ChannelService;
import com.calbedor.util.FileHelper;
import com.calbedor.util.FilePathHelper;
import com.calbedor.util.HttpClient;
import com.calbedor.util.StringHelper;

import java.io.File;

public class UpdateTimeManage {
    public static final String UPDATE_TIME_FILE = "lmt.txt";
    public static final String CHANNEL_UPDATE_TIME_FILE = "clmt.txt";
    
    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 判断是否需要更新
     * 
     * @param _localTime 本地文件记录的更新时间
     * @param _serverTime 服务器端更新时间
     */
    public static boolean isNeedUpdate(String _localTime, String _serverTime) {
        // The comparison is plain text ignoring case, not a parse with TIME_FORMAT; an empty local
        // or server value returns true, and equal strings return false.
        return StringHelper.isEmpty(_localTime) || StringHelper.isEmpty(_serverTime)
                || !_localTime.equalsIgnoreCase(_serverTime);
    }

    /**
     * 获取服务器端网站更新时间
     */
    public static String getWebSiteServerUpdateTime(Context _context) {
        String sWCMAddress = SysSettingHelper.getWCMAddress(_context);
        // File.separator joins the URL here, and on Android it is "/".
        sWCMAddress = StringHelper.setStrEndWith(sWCMAddress, File.separator);
        String sFilePath = sWCMAddress + UPDATE_TIME_FILE;
        return getServerUpdateTime(sFilePath);
    }

    /**
     * <p>
     * Description:获取服务器端栏目更新时间，不包括子栏目
     * </p>
     */
    public static String getChannelServerUpdateTime(Context _context, int _channelId) {
        String sUpdateTime = "";
        ChannelService service = new ChannelService(_context);
        String sChannelPath;
        try {
            // When the channel path cannot be found, "" is returned, which means an update is
            // needed.
            sChannelPath = service.getServerChannelPath(_channelId);
        }
        catch (Exception _ex) {
            return sUpdateTime;
        }

        sChannelPath = StringHelper.setStrEndWith(sChannelPath, File.separator);
        String sFilePath = sChannelPath + UPDATE_TIME_FILE;

        sUpdateTime = getServerUpdateTime(sFilePath);

        return sUpdateTime;
    }
    
    /**
     * <p>
     * Description: 根据channelid获得此栏目下面所有栏目和文档最后更新的时间
     * </p>
     */
    public static String getChannelServerUpdateTime4Channel(Context _context, int _channelId) {
        String sUpdateTime = "";
        ChannelService service = new ChannelService(_context);
        String sChannelPath;
        try {
            sChannelPath = service.getServerChannelPath(_channelId);
        }
        catch (Exception _ex) {
            return sUpdateTime;
        }
        
        sChannelPath = StringHelper.setStrEndWith(sChannelPath, File.separator);
        String sFilePath = sChannelPath + CHANNEL_UPDATE_TIME_FILE;
        
        sUpdateTime = getServerUpdateTime(sFilePath);
        
        return sUpdateTime;
    }

    
    /**
     * <p>
     * Description:获取文章详情服务器更新时间
     * </p>
     */
    public static String getDocumentServerUpdateTime(String _sDocDetailUrl) {
        String sFilePath = StringHelper.setStrEndWith(
                FileHelper.extractFilePath(_sDocDetailUrl), "/");
        
        String sFileName = FileHelper.extractFileName(_sDocDetailUrl, "/");
        
        String sFileExt = FileHelper.extractFileExt(sFileName);
        
        // For example, the name doc12.html with extension html becomes doc12, and the result path
        // ends in doc12_lmt.txt.
        sFileName = sFileName.substring(0, sFileName.indexOf("." + sFileExt));
        
        String sServerUpdateTimePath = sFilePath + sFileName + "_lmt.txt";
        
        return getServerUpdateTime(sServerUpdateTimePath);
    }

    /**
     * 获取服务器端更新时间
     */
    private static String getServerUpdateTime(String _sServerFilePath) {
        String sUpdateTime = "";
        String sLocalTempFilePath = FilePathHelper.getTempFileDir() + File.separator
                + UPDATE_TIME_FILE;
        try {
            HttpClient.post(_sServerFilePath, sLocalTempFilePath);

            if (FileHelper.fileExists(sLocalTempFilePath)) {
                sUpdateTime = FileHelper.readFile(sLocalTempFilePath, "utf-8");
            }
        }
        catch (Exception _ex) {

        }
        finally {
            // The temp file is deleted on every path, so a later failed download cannot read a
            // copy left by an earlier call.
            FileHelper.deleteFile(sLocalTempFilePath);
        }
        return sUpdateTime;
    }

    /**
     * 获取本地记录的更新信息
     * @param _localFilePath 
     */
    public static String getLocalUpdateTime(String _localFilePath) {
        String sUpdateTime = "";
        // A missing local file gives "", so the next comparison reports that an update is needed.
        if (!FileHelper.fileExists(_localFilePath)) {
            return sUpdateTime;
        }

        try {
            sUpdateTime = FileHelper.readFile(_localFilePath, "UTF-8");
        }
        catch (Exception _ex) {

        }
        return sUpdateTime;
    }

}
