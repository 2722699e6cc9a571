/*
 * Loads the server configuration in a background thread while a server configuration dialog is on
 * screen, then applies it to the shared application data. A constructor builds the dialog for the
 * current FTP server, and initialize() makes the dialog's first opening start this thread.
 * getConfigFromServer() shows the dialog; run() downloads the file, records the outcome in success
 * and hides the dialog. The caller then merges the settings, runs the version and server checks
 * and reports the result to the main window. A Thread can only be started once, so each instance
 * serves one load.
 */
package com.ibm.de.mainz.dorvemex.gui;

import com.ibm.de.mainz.dorvemex.AppData;
import com.ibm.de.mainz.dorvemex.FtpServer;
import com.ibm.de.mainz.dorvemex.ServerConfigFile;
import com.ibm.de.mainz.dorvemex.gui.dialogs.ServerConfigDialog;
import com.ibm.de.mainz.dorvemex.gui.helper.ClientConfig;
import com.ibm.de.mainz.dorvemex.gui.helper.GuiMsg;

import bririnia.gui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JOptionPane;

public class LoadServerConfiguration extends Thread {
  ServerConfigDialog sc_dialog;
  boolean success;
  ServerConfigFile configFile;

  public LoadServerConfiguration(final Frame owner) {
    this.sc_dialog = new ServerConfigDialog(owner, FtpServer.getFtpServer().getServer());
    initialize();
  }

  public LoadServerConfiguration(final Window owner) {
    this.sc_dialog = new ServerConfigDialog(owner, FtpServer.getFtpServer().getServer());
    initialize();
  }

  public LoadServerConfiguration(final Dialog owner) {
    this.sc_dialog = new ServerConfigDialog(owner, FtpServer.getFtpServer().getServer());
    initialize();
  }

  /**
   * Starting the thread on windowOpened means the download begins only after the dialog is
   * showing, so run() hiding it cannot come before it appears.
   */
  private void initialize() {
    this.sc_dialog.addWindowListener(new WindowAdapter() {
      @Override
      public void windowOpened(final WindowEvent e) {
        start();
      }
    });
  }

  /**
   * Returns true when the file was loaded, even if a later check fails; the checks' result goes
   * only to the main window.
   */
  public boolean getConfigFromServer() {
    this.success = false;
    this.sc_dialog.setVisible(true);
    this.sc_dialog.dispose();
    // After the dialog is closed, a load that is still running is interrupted and its download
    // aborted; any exception from this is ignored.
    if (isAlive()) {
      try {
        interrupt();
        this.configFile.abort();
      } catch (final Exception e) {
        // do nothing
      }
    }
    if (this.success) {
      final AppData appdata = AppData.getAppData();
      // Positive block size and thread count values that were already set survive the load.
      // Example: 4 threads already set and 8 in the file keeps 4; 0 already set takes the file's
      // 8.
      final int transferblocksize = appdata.getTransferBlockSize();
      final int threads = appdata.getThreads();
      appdata.getDataFromConfigFile(this.configFile);
      if (transferblocksize > 0) {
        appdata.setTransferBlockSize(transferblocksize);
      }
      if (threads > 0) {
        appdata.setThreads(threads);
      }
      final MainWindow mw = MainWindow.getMainWindow();
      // The && skips the server check, and its message, when the version is below the minimum.
      final boolean configOk = doVersionCheck(appdata) && doServerCheck(appdata);
      mw.configurationIsOk(configOk);
      return true;
    } else {
      MainWindow.getMainWindow().configurationIsOk(false);
      // No error box is shown when the user cancelled the dialog.
      if (!this.sc_dialog.isCanceled()) {
        JOptionPane.showMessageDialog(this.sc_dialog.getParent(), GuiMsg.getString("ReadServerFile.Dialog.LoadError.Msg", this.configFile.getLoadError()), GuiMsg.getString("ReadServerFile.Dialog.LoadError.Title"), JOptionPane.ERROR_MESSAGE);
      }
    }
    return false;
  }

  private boolean doServerCheck(final AppData appdata) {
    final FtpServer ftp = FtpServer.getFtpServer();
    final String regex = appdata.getServerValidationRegex();
    // A missing regex counts as a wrong server.
    if ((regex != null) && ftp.getServer().matches(regex)) {
      return true;
    } else {
      JOptionPane.showMessageDialog(this.sc_dialog.getParent(), GuiMsg.getString("ReadServerFile.Dialog.WrongServer.Msg", ftp.getServer()), GuiMsg.getString("ReadServerFile.Dialog.WrongServer.Title"), JOptionPane.ERROR_MESSAGE);
    }
    return false;
  }

  private boolean doVersionCheck(final AppData appdata) {
    final ClientConfig config = ClientConfig.getClientConfig();
    final float currentVersion = gui.getVersion();
    final float newestVersion = appdata.getCurrentGuiVersion();
    final float minVersion = appdata.getMinGuiVersion();
    final String reportedVersion = config.getReportedCurrentVersion();
    final String newestReportVersion = formatReportVersion(newestVersion);
    // Example with minimum 1.0 and newest 1.5: client 1.5 passes silently; 0.9 fails with an
    // error; 1.2 passes and shows a notice only if the stored report string differs.
    if (currentVersion >= newestVersion) {
      return true;
    } else if (currentVersion < minVersion) {
      JOptionPane.showMessageDialog(this.sc_dialog.getParent(), GuiMsg.getString("ReadServerFile.Dialog.TooOld.Msg", GuiMsg.formatVersion(currentVersion), GuiMsg.formatVersion(newestVersion), GuiMsg.formatVersion(minVersion)), GuiMsg.getString("ReadServerFile.Dialog.TooOld.Title"), JOptionPane.ERROR_MESSAGE);
      return false;
    } else if ((currentVersion < newestVersion) && !newestReportVersion.equals(reportedVersion)) {
      JOptionPane.showMessageDialog(this.sc_dialog.getParent(), GuiMsg.getString("ReadServerFile.Dialog.NewerVersion.Msg", GuiMsg.formatVersion(currentVersion), GuiMsg.formatVersion(newestVersion)), GuiMsg.getString("ReadServerFile.Dialog.NewerVersion.Title"), JOptionPane.INFORMATION_MESSAGE);
      config.setReportedCurrentVersion(newestReportVersion);
    }
    return true;
  }

  private String formatReportVersion(final float version) {
    final GregorianCalendar cal = new GregorianCalendar();
    // Calendar.MONTH is zero-based, so January gives 0 here.
    final String formatted = new StringBuilder(String.valueOf(cal.get(Calendar.YEAR))).append(".").append(cal.get(Calendar.MONTH)).append(".").append(cal.get(Calendar.DAY_OF_MONTH)).append("-").append(version).toString();
    return formatted;
  }

  @Override
  public void run() {
    try {
      this.configFile = new ServerConfigFile();
      // success is set only if getFile() returns; an exception leaves it false and the dialog
      // stays visible.
      this.success = this.configFile.getFile();
      this.sc_dialog.setVisible(false);
    } catch (final Exception e) {
      // do nothing
    }
  }
}
