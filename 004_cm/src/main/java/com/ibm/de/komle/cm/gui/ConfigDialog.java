/*
 * Builds and runs an SWT settings window for the mail proxy. Plain settings are backed by a
 * CmPropertyProvider, and the SMTP and POP3 store PINs by a CmSecretsProvider. The constructor
 * creates every widget, fills it from the stored config and the CryptoCardContext, and attaches
 * only the Konnektor tab, keeping the other tabs aside in tabItemRestoreData. The encrypt button
 * checks the connector settings, lets the user pick cards through DialogCertChoice, may read and
 * decrypt an existing secrets file, then attaches the remaining tabs and enables saving. The save
 * button validates the input, writes the config file and saves the secrets once for each chosen
 * card ICCSN. show() places the shell and runs the event loop until the shell is disposed.
 */
package com.ibm.de.komle.cm.gui;

import com.ibm.de.komle.cm.conf.CmPropertyProvider;
import com.ibm.de.komle.cm.conf.CmSecretsProvider;
import com.ibm.de.komle.cm.conf.crypto.CryptoCardContext;
import com.ibm.de.komle.cm.logger.FehlerLogger;
import com.ibm.de.komle.cm.util.PropertyUtil;
import com.ibm.de.komle.cm.util.URLValidator;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * Instance state is shared between the constructor and the anonymous listeners it registers; those
 * listeners keep reading and replacing fields such as cryptoCardContext, ntpServerAddress and
 * chosenCardIccsns long after construction has returned.
 */
public class ConfigDialog {

	/**
	 * Static and public, so each new dialog overwrites it with Display.getDefault(); show() uses
	 * it for the screen offset and to run the event loop.
	 */
	public static Display display = null;

	private CmPropertyProvider config = null;
	private CmSecretsProvider secretsConfig = null;
	/**
	 * Holds the very list object the caller passed as existingSecretFileIccsns. The encrypt
	 * handler clears and refills it with the chosen cards, so the caller sees the new selection,
	 * and the save handler saves the secrets once per entry.
	 */
	private List<String> chosenCardIccsns = null;
	/**
	 * Replaced by both copy-to-config methods and by reading a secrets file. checkForChanges and
	 * copyFromContext read the four ID values from whichever instance is current at that moment.
	 */
	private CryptoCardContext cryptoCardContext = null;

	/**
	 * Rows checked by the save handler, in insertion order. The create methods add a row when
	 * their mandatory flag is true, and handleTlsAuthSelection adds or removes the four Konnektor
	 * credential rows.
	 */
	ArrayList<TextOrCombo> mandatoryFields = null;

	boolean isEncryptionKonfigured = false;

	/**
	 * Tab positions in the folder. enableAllTabs inserts the held-back tabs at these indices, so
	 * they must run consecutively from 0 in the order in which the constructor registers the tabs.
	 */
	static final int TAB_ITEM_CONNECTOR = 0;
	static final int TAB_ITEM_SMTP = 1;
	static final int TAB_ITEM_POP3 = 2;
	static final int TAB_ITEM_LDAP = 3;
	static final int TAB_ITEM_ADVANCED = 4;

	Shell shell = null;

	Text portSmtp = null;
	Text portPop3 = null;
	Text portMgmt = null;
	Combo tlsAuthKonnektor = null;
	Text konnektorTimeout = null;
	Text smtpTimeoutServer = null;
	Text smtpTimeoutClient = null;
	Text pop3TimeoutServer = null;
	Text pop3TimeoutClient = null;
	Text ttlEncCert = null;
	Text ttlEmailIccsn = null;
	Combo protPerf = null;
	Text konnektorUri = null;
	Text mandantId = null;
	Text clientsystemId = null;
	Text workplaceId = null;
	Text userId = null;
	Text konnektorKeyfile = null;
	/**
	 * The row handles are kept beside the plain Text fields so handleTlsAuthSelection can toggle
	 * each row's label and mandatory marker and, for the keyfile, its browse button.
	 */
	TextOrCombo konnektorKeyfileToc = null;
	Text konnektorKeypin = null;
	TextOrCombo konnektorKeypinToc = null;
	Text konnektorUsername = null;
	TextOrCombo konnektorUsernameToc = null;
	Text konnektorUserpin = null;
	TextOrCombo konnektorUserpinToc = null;
	Text konnektorCertificate = null;
	Text ldapUrl = null;
	Text smtpKeyfileClient = null;
	Text smtpKeypinClient = null;
	Text smtpTrustfileClient = null;
	Text smtpTrustpinClient = null;
	Text smtpKeyfileServer = null;
	Text smtpKeypinServer = null;
	Combo smtpLoginType = null;
	Text pop3KeyfileClient = null;
	Text pop3KeypinClient = null;
	Text pop3TrustfileClient = null;
	Text pop3TrustpinClient = null;
	Text pop3KeyfileServer = null;
	Text pop3KeypinServer = null;
	Combo pop3LoginType = null;
	/**
	 * Not a widget. It takes the host part of the Konnektor URL when saving, or the stored value
	 * when loading, and it is written back as NTP_SERVER_ADDRESS.
	 */
	String ntpServerAddress = null;
	Text ntpPeriod = null;

	/**
	 * Set to true only after the config file and every per-card secrets save have succeeded.
	 */
	boolean doUpdate = false;

	/**
	 * Limits the encrypt handler to a single attempt to read and decrypt a secrets file per
	 * dialog, even when that attempt fails.
	 */
	boolean isSecretsRead = false;

	/**
	 * Tabs not yet attached to the folder; enableAllTabs attaches them and then empties this list.
	 */
	ArrayList<TabItemRestoreData> tabItemRestoreData = null;

	/**
	 * Bundles the widgets of one settings row so the mandatory check and the TLS selection logic
	 * can treat a row as a unit. Each constructor sets either text or combo, never both. The
	 * button is set only for file-name rows.
	 */
	class TextOrCombo {

		Text text;
		Label label;
		Label mandatory;
		Combo combo;
		Button button;

		TextOrCombo(Text t, Label l, Label m, Button b) {
			text = t;
			label = l;
			mandatory = m;
			button = b;
		}

		TextOrCombo(Text t, Label l, Label m) {
			text = t;
			label = l;
			mandatory = m;
		}

		TextOrCombo(Text t) {
			text = t;
		}

		TextOrCombo(Combo c, Label l, Label m) {
			combo = c;
			label = l;
			mandatory = m;
		}

		TextOrCombo(Combo c) {
			combo = c;
		}

		/**
		 * Returns text when it is set and otherwise the combo. The save handler colours this
		 * control to flag an empty mandatory row.
		 */
		public Control getActiveControl() {
			if (text != null) {
				return text;
			}
			return combo;
		}

	}

	/**
	 * Describes a tab that is built up front but attached later. index is its folder position,
	 * description its caption, and containedControl the composite it shows.
	 */
	class TabItemRestoreData {

		int index;
		String description;
		Control containedControl;

		@Override
		public String toString() {
			return String.format("index=%d, desc=#%s#, control=%s", index, description,
					containedControl.getClass().getCanonicalName());
		}

	}

	/**
	 * Writes every widget into config, except the six SMTP and POP3 key and trust PINs, which go
	 * to secretsConfig. Values are trimmed, and file paths pass through escapePath. Fields hidden
	 * by handleTlsAuthSelection are still copied with whatever text they hold, so switching from
	 * basic to cert does not clear a stored username.
	 */
	private void copyAllValuesToConfig() throws Exception {
		config.setParameterValue(CmPropertyProvider.Parameter.PORT_SMTP, portSmtp.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.PORT_POP3, portPop3.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.PORT_MGMT, portMgmt.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.TLS_AUTH_KONNEKTOR, tlsAuthKonnektor.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_TIMEOUT, konnektorTimeout.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.SMTP_TIMEOUT_SERVER, smtpTimeoutServer.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.SMTP_TIMEOUT_CLIENT, smtpTimeoutClient.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.POP3_TIMEOUT_SERVER, pop3TimeoutServer.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.POP3_TIMEOUT_CLIENT, pop3TimeoutClient.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.TTL_ENC_CERT, ttlEncCert.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.TTL_EMAIL_ICCSN, ttlEmailIccsn.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.PROT_PERF, protPerf.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_URI, konnektorUri.getText().trim());
		// A new context replaces the current one. Its ICCSN starts as empty text, and the save
		// handler sets it for each chosen card before saving the secrets.
		cryptoCardContext = new CryptoCardContext(mandantId.getText().trim(), clientsystemId.getText().trim(),
				workplaceId.getText().trim(), userId.getText().trim(), "");
		config.setParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_KEYFILE, escapePath(konnektorKeyfile.getText().trim()));
		config.setParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_KEYPIN, konnektorKeypin.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_USERNAME, konnektorUsername.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_USERPIN, konnektorUserpin.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_CERTIFICATE, konnektorCertificate.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.LDAP_URL, ldapUrl.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.SMTP_KEYFILE_CLIENT, escapePath(smtpKeyfileClient.getText().trim()));
		secretsConfig.setParameterValue(CmSecretsProvider.SecretsParameter.SMTP_KEYPIN_CLIENT, smtpKeypinClient.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.SMTP_TRUSTFILE_CLIENT,
				escapePath(smtpTrustfileClient.getText().trim()));
		secretsConfig.setParameterValue(CmSecretsProvider.SecretsParameter.SMTP_TRUSTPIN_CLIENT, smtpTrustpinClient.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.SMTP_KEYFILE_SERVER, escapePath(smtpKeyfileServer.getText().trim()));
		secretsConfig.setParameterValue(CmSecretsProvider.SecretsParameter.SMTP_KEYPIN_SERVER, smtpKeypinServer.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.SMTP_LOGIN_TYPE, smtpLoginType.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.POP3_KEYFILE_CLIENT, escapePath(pop3KeyfileClient.getText().trim()));
		secretsConfig.setParameterValue(CmSecretsProvider.SecretsParameter.POP3_KEYPIN_CLIENT, pop3KeypinClient.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.POP3_TRUSTFILE_CLIENT,
				escapePath(pop3TrustfileClient.getText().trim()));
		secretsConfig.setParameterValue(CmSecretsProvider.SecretsParameter.POP3_TRUSTPIN_CLIENT, pop3TrustpinClient.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.POP3_KEYFILE_SERVER, escapePath(pop3KeyfileServer.getText().trim()));
		secretsConfig.setParameterValue(CmSecretsProvider.SecretsParameter.POP3_KEYPIN_SERVER, pop3KeypinServer.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.POP3_LOGIN_TYPE, pop3LoginType.getText().trim());
		// ntpServerAddress must already hold the host extracted by the save handler; it is the
		// only value written here that is not read from a widget.
		config.setParameterValue(CmPropertyProvider.Parameter.NTP_SERVER_ADDRESS, ntpServerAddress);
		config.setParameterValue(CmPropertyProvider.Parameter.NTP_PERIOD, ntpPeriod.getText().trim());

	}

	/**
	 * Copies only the Konnektor tab, the subset of copyAllValuesToConfig. The encrypt handler runs
	 * it so that DialogCertChoice receives the connector settings and IDs exactly as currently
	 * entered, before the other tabs are even visible.
	 */
	private void copyKonnektorValuesToConfig() throws Exception {
		config.setParameterValue(CmPropertyProvider.Parameter.TLS_AUTH_KONNEKTOR, tlsAuthKonnektor.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_TIMEOUT, konnektorTimeout.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_URI, konnektorUri.getText().trim());

		cryptoCardContext = new CryptoCardContext(mandantId.getText().trim(), clientsystemId.getText().trim(),
				workplaceId.getText().trim(), userId.getText().trim(), "");
		config.setParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_KEYFILE, escapePath(konnektorKeyfile.getText().trim()));
		config.setParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_KEYPIN, konnektorKeypin.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_USERNAME, konnektorUsername.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_USERPIN, konnektorUserpin.getText().trim());
		config.setParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_CERTIFICATE, konnektorCertificate.getText().trim());

	}

	/**
	 * Fills the four ID fields, which copyFromConfig never touches. A null value leaves the field
	 * as it is, so the constructor's empty defaults survive a context without IDs.
	 */
	private void copyFromContext() {
		if (cryptoCardContext.getMandantId() != null) {
			mandantId.setText(cryptoCardContext.getMandantId());
		}
		if (cryptoCardContext.getClientsystemId() != null) {
			clientsystemId.setText(cryptoCardContext.getClientsystemId());
		}
		if (cryptoCardContext.getWorkplaceId() != null) {
			workplaceId.setText(cryptoCardContext.getWorkplaceId());
		}
		if (cryptoCardContext.getUserId() != null) {
			userId.setText(cryptoCardContext.getUserId());
		}
	}

	/**
	 * Reverses copyAllValuesToConfig. A value reaches its widget only when the provider returns
	 * non-null, so a missing key keeps the widget's current content, which for a dropdown is its
	 * first item. Runs from the constructor and again after a secrets file has been decrypted,
	 * which overwrites anything the user typed in between.
	 */
	private void copyFromConfig() throws Exception {
		if (config.getParameterValue(CmPropertyProvider.Parameter.PORT_SMTP) != null) {
			portSmtp.setText(config.getParameterValue(CmPropertyProvider.Parameter.PORT_SMTP));
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.PORT_POP3) != null) {
			portPop3.setText(config.getParameterValue(CmPropertyProvider.Parameter.PORT_POP3));
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.PORT_MGMT) != null) {
			portMgmt.setText(config.getParameterValue(CmPropertyProvider.Parameter.PORT_MGMT));
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.TLS_AUTH_KONNEKTOR) != null) {
			// tlsAuthKonnektor is a read-only SWT combo, which only takes text that matches one of
			// its items; a stored value outside the item list leaves the current selection in
			// place.
			tlsAuthKonnektor.setText(config.getParameterValue(CmPropertyProvider.Parameter.TLS_AUTH_KONNEKTOR));
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_TIMEOUT) != null) {
			konnektorTimeout.setText(config.getParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_TIMEOUT));
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.SMTP_TIMEOUT_SERVER) != null) {
			smtpTimeoutServer.setText(config.getParameterValue(CmPropertyProvider.Parameter.SMTP_TIMEOUT_SERVER));
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.SMTP_TIMEOUT_CLIENT) != null) {
			smtpTimeoutClient.setText(config.getParameterValue(CmPropertyProvider.Parameter.SMTP_TIMEOUT_CLIENT));
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.POP3_TIMEOUT_SERVER) != null) {
			pop3TimeoutServer.setText(config.getParameterValue(CmPropertyProvider.Parameter.POP3_TIMEOUT_SERVER));
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.POP3_TIMEOUT_CLIENT) != null) {
			pop3TimeoutClient.setText(config.getParameterValue(CmPropertyProvider.Parameter.POP3_TIMEOUT_CLIENT));
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.TTL_ENC_CERT) != null) {
			ttlEncCert.setText(config.getParameterValue(CmPropertyProvider.Parameter.TTL_ENC_CERT));
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.TTL_EMAIL_ICCSN) != null) {
			ttlEmailIccsn.setText(config.getParameterValue(CmPropertyProvider.Parameter.TTL_EMAIL_ICCSN));
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.PROT_PERF) != null) {
			protPerf.setText(config.getParameterValue(CmPropertyProvider.Parameter.PROT_PERF));
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_URI) != null) {
			konnektorUri.setText(config.getParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_URI));
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_KEYFILE) != null) {
			// Stored paths pass through unescapePath; for example, a stored C\:\\keys\\a.p12 is
			// shown as C:\keys\a.p12.
			konnektorKeyfile.setText(unescapePath(config.getParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_KEYFILE)));
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_KEYPIN) != null) {
			konnektorKeypin.setText(config.getParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_KEYPIN));
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_USERNAME) != null) {
			konnektorUsername.setText(config.getParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_USERNAME));
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_USERPIN) != null) {
			konnektorUserpin.setText(config.getParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_USERPIN));
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_CERTIFICATE) != null) {
			konnektorCertificate.setText(config.getParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_CERTIFICATE));
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.LDAP_URL) != null) {
			ldapUrl.setText(config.getParameterValue(CmPropertyProvider.Parameter.LDAP_URL));
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.SMTP_KEYFILE_CLIENT) != null) {
			smtpKeyfileClient.setText(unescapePath(config.getParameterValue(CmPropertyProvider.Parameter.SMTP_KEYFILE_CLIENT)));
		}
		// PINs come from secretsConfig, not config. Before any secrets file has been decrypted
		// these may all be null, which leaves the password fields empty.
		if (secretsConfig.getParameterValue(CmSecretsProvider.SecretsParameter.SMTP_KEYPIN_CLIENT) != null) {
			smtpKeypinClient.setText(secretsConfig.getParameterValue(CmSecretsProvider.SecretsParameter.SMTP_KEYPIN_CLIENT));
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.SMTP_TRUSTFILE_CLIENT) != null) {
			smtpTrustfileClient
					.setText(unescapePath(config.getParameterValue(CmPropertyProvider.Parameter.SMTP_TRUSTFILE_CLIENT)));
		}
		if (secretsConfig.getParameterValue(CmSecretsProvider.SecretsParameter.SMTP_TRUSTPIN_CLIENT) != null) {
			smtpTrustpinClient.setText(secretsConfig.getParameterValue(CmSecretsProvider.SecretsParameter.SMTP_TRUSTPIN_CLIENT));
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.SMTP_KEYFILE_SERVER) != null) {
			smtpKeyfileServer.setText(unescapePath(config.getParameterValue(CmPropertyProvider.Parameter.SMTP_KEYFILE_SERVER)));
		}
		if (secretsConfig.getParameterValue(CmSecretsProvider.SecretsParameter.SMTP_KEYPIN_SERVER) != null) {
			smtpKeypinServer.setText(secretsConfig.getParameterValue(CmSecretsProvider.SecretsParameter.SMTP_KEYPIN_SERVER));
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.SMTP_LOGIN_TYPE) != null) {
			smtpLoginType.setText(config.getParameterValue(CmPropertyProvider.Parameter.SMTP_LOGIN_TYPE));
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.POP3_KEYFILE_CLIENT) != null) {
			pop3KeyfileClient.setText(unescapePath(config.getParameterValue(CmPropertyProvider.Parameter.POP3_KEYFILE_CLIENT)));
		}
		if (secretsConfig.getParameterValue(CmSecretsProvider.SecretsParameter.POP3_KEYPIN_CLIENT) != null) {
			pop3KeypinClient.setText(secretsConfig.getParameterValue(CmSecretsProvider.SecretsParameter.POP3_KEYPIN_CLIENT));
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.POP3_TRUSTFILE_CLIENT) != null) {
			pop3TrustfileClient
					.setText(unescapePath(config.getParameterValue(CmPropertyProvider.Parameter.POP3_TRUSTFILE_CLIENT)));
		}
		if (secretsConfig.getParameterValue(CmSecretsProvider.SecretsParameter.POP3_TRUSTPIN_CLIENT) != null) {
			pop3TrustpinClient.setText(secretsConfig.getParameterValue(CmSecretsProvider.SecretsParameter.POP3_TRUSTPIN_CLIENT));
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.POP3_KEYFILE_SERVER) != null) {
			pop3KeyfileServer.setText(unescapePath(config.getParameterValue(CmPropertyProvider.Parameter.POP3_KEYFILE_SERVER)));
		}
		if (secretsConfig.getParameterValue(CmSecretsProvider.SecretsParameter.POP3_KEYPIN_SERVER) != null) {
			pop3KeypinServer.setText(secretsConfig.getParameterValue(CmSecretsProvider.SecretsParameter.POP3_KEYPIN_SERVER));
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.POP3_LOGIN_TYPE) != null) {
			pop3LoginType.setText(config.getParameterValue(CmPropertyProvider.Parameter.POP3_LOGIN_TYPE));
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.NTP_SERVER_ADDRESS) != null) {
			// Kept only in the field, because no widget shows the NTP server.
			ntpServerAddress = config.getParameterValue(CmPropertyProvider.Parameter.NTP_SERVER_ADDRESS);
		}
		if (config.getParameterValue(CmPropertyProvider.Parameter.NTP_PERIOD) != null) {
			ntpPeriod.setText(config.getParameterValue(CmPropertyProvider.Parameter.NTP_PERIOD));
		}

	}

	/**
	 * Applies the rules for the selected Konnektor TLS authentication. Basic shows and requires
	 * keyfile, keypin, username and userpin. Cert shows and requires only keyfile and keypin. Any
	 * other selection hides all four and requires none. Called from the constructor and from the
	 * combo's selection listener.
	 */
	private void handleTlsAuthSelection(String selection) {
		// Removing first stops repeated calls from adding the same row twice. Because TextOrCombo
		// does not override equals, remove matches the exact row object.
		mandatoryFields.remove(konnektorKeyfileToc);
		mandatoryFields.remove(konnektorKeypinToc);
		mandatoryFields.remove(konnektorUsernameToc);
		mandatoryFields.remove(konnektorUserpinToc);

		// Clears any validation colour the save handler left on these fields, including fields
		// that are about to be hidden.
		konnektorKeyfileToc.text
				.setBackground(GuiTools.getTextfieldBackgroundColor(konnektorKeyfileToc.text.getDisplay()));
		konnektorKeypinToc.text
				.setBackground(GuiTools.getTextfieldBackgroundColor(konnektorKeypinToc.text.getDisplay()));
		konnektorUsernameToc.text
				.setBackground(GuiTools.getTextfieldBackgroundColor(konnektorUsernameToc.text.getDisplay()));
		konnektorUserpinToc.text
				.setBackground(GuiTools.getTextfieldBackgroundColor(konnektorUserpinToc.text.getDisplay()));

		// Basic
		if (selection.equals(GuiTools.tlsAuthKonnektorBasic)) {

			// show all entries
			konnektorKeyfileToc.text.setEditable(true);
			konnektorKeyfileToc.text.setVisible(true);
			konnektorKeyfileToc.label.setVisible(true);
			konnektorKeyfileToc.mandatory.setVisible(true);
			konnektorKeyfileToc.button.setEnabled(true);
			konnektorKeyfileToc.button.setVisible(true);
			konnektorKeypinToc.text.setEditable(true);
			konnektorKeypinToc.text.setVisible(true);
			konnektorKeypinToc.label.setVisible(true);
			konnektorKeypinToc.mandatory.setVisible(true);
			konnektorUsernameToc.text.setEditable(true);
			konnektorUsernameToc.text.setVisible(true);
			konnektorUsernameToc.label.setVisible(true);
			konnektorUsernameToc.mandatory.setVisible(true);
			konnektorUserpinToc.text.setEditable(true);
			konnektorUserpinToc.text.setVisible(true);
			konnektorUserpinToc.label.setVisible(true);
			konnektorUserpinToc.mandatory.setVisible(true);

			// define all as mandatory
			mandatoryFields.add(konnektorKeyfileToc);
			mandatoryFields.add(konnektorKeypinToc);
			mandatoryFields.add(konnektorUsernameToc);
			mandatoryFields.add(konnektorUserpinToc);

		// Certificate
		} else if (selection.equals(GuiTools.tlsAuthKonnektorCert)) {

			// show just keyfile and keypin
			konnektorKeyfileToc.text.setEditable(true);
			konnektorKeyfileToc.text.setVisible(true);
			konnektorKeyfileToc.label.setVisible(true);
			konnektorKeyfileToc.mandatory.setVisible(true);
			konnektorKeyfileToc.button.setEnabled(true);
			konnektorKeyfileToc.button.setVisible(true);
			konnektorKeypinToc.text.setEditable(true);
			konnektorKeypinToc.text.setVisible(true);
			konnektorKeypinToc.label.setVisible(true);
			konnektorKeypinToc.mandatory.setVisible(true);

			konnektorUsernameToc.text.setEditable(false);
			konnektorUsernameToc.text.setVisible(false);
			konnektorUsernameToc.label.setVisible(false);
			konnektorUsernameToc.mandatory.setVisible(false);
			konnektorUserpinToc.text.setEditable(false);
			konnektorUserpinToc.text.setVisible(false);
			konnektorUserpinToc.label.setVisible(false);
			konnektorUserpinToc.mandatory.setVisible(false);

			// make just keyfile and keypin mandatory
			mandatoryFields.add(konnektorKeyfileToc);
			mandatoryFields.add(konnektorKeypinToc);

		// None
		} else {
			// Hidden fields keep their text, so it still reaches the config on save.
			konnektorKeyfileToc.text.setEditable(false);
			konnektorKeyfileToc.text.setVisible(false);
			konnektorKeyfileToc.label.setVisible(false);
			konnektorKeyfileToc.mandatory.setVisible(false);
			konnektorKeyfileToc.button.setEnabled(false);
			konnektorKeyfileToc.button.setVisible(false);
			konnektorKeypinToc.text.setEditable(false);
			konnektorKeypinToc.text.setVisible(false);
			konnektorKeypinToc.label.setVisible(false);
			konnektorKeypinToc.mandatory.setVisible(false);
			konnektorUsernameToc.text.setEditable(false);
			konnektorUsernameToc.text.setVisible(false);
			konnektorUsernameToc.label.setVisible(false);
			konnektorUsernameToc.mandatory.setVisible(false);
			konnektorUserpinToc.text.setEditable(false);
			konnektorUserpinToc.text.setVisible(false);
			konnektorUserpinToc.label.setVisible(false);
			konnektorUserpinToc.mandatory.setVisible(false);

		}
	}

	/**
	 * Builds the whole window without showing it; the caller then runs show(). Throws when the
	 * bundled font cannot be loaded, and propagates failures from copyFromConfig.
	 */
	public ConfigDialog(CmPropertyProvider config, CmSecretsProvider secretsConfig, List<String> existingSecretFileIccsns,
			CryptoCardContext cryptoCardCtx) throws Exception {

		this.config = config;
		this.secretsConfig = secretsConfig;
		this.chosenCardIccsns = existingSecretFileIccsns;
		this.cryptoCardContext = cryptoCardCtx;

		// Must exist before any create method runs, since those methods add to it.
		mandatoryFields = new ArrayList<TextOrCombo>();

		// Set before the default Display is obtained on the next line.
		Display.setAppName("KIM Clientmodul");
		display = Display.getDefault();
		shell = new Shell(display, SWT.TITLE);
		shell.setText(GuiTools.windowTitle);
		shell.setBackground(GuiTools.getShellBackgroundColor(shell.getDisplay()));

		// The window's own close request opens the leave confirmation; the shell closes only on "Ja".
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				DialogLeave wel = new DialogLeave(shell);
				event.doit = wel.open();
			}
		});

		// Looked up relative to the working directory first and then as a class resource. If
		// loadFont reports failure, construction ends with a RuntimeException that names the path.
		String path = "font/roboto_font_google/Roboto-Regular.ttf";
		File fontFile = new File(path);
		if (!fontFile.exists()) {
			path = "/com/ibm/de/komle/cm/font/roboto_font_google/Roboto-Regular.ttf";
			fontFile = new File(ConfigDialog.class.getResource(path).getFile());
		}
		boolean isFontLoaded = shell.getDisplay().loadFont(fontFile.getPath());
		if (isFontLoaded == false) {
			throw new RuntimeException("Font nicht geladen: " + fontFile.getPath());
		}

		GridLayout shellLayout = new GridLayout(1, false);
		shellLayout.marginTop = 0;
		shellLayout.marginBottom = 3;
		shellLayout.marginLeft = 3;
		shellLayout.marginRight = 3;
		shellLayout.horizontalSpacing = 10;
		shellLayout.verticalSpacing = 10;

		shell.setLayout(shellLayout);

		// Wraps all content so the window can scroll when it is shorter than that content. The
		// minimum size set near the end of the constructor decides when scroll bars appear.
		ScrolledComposite scrollComp = new ScrolledComposite(shell, SWT.V_SCROLL | SWT.H_SCROLL);
		scrollComp.setLayout(new GridLayout(1, false));
		scrollComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite allComp = new Composite(scrollComp, SWT.BORDER);

		GridLayout allLayout = new GridLayout(1, false);
		allLayout.verticalSpacing = 0;

		allComp.setBackground(GuiTools.getShellBackgroundColor(shell.getDisplay()));

		allComp.setLayout(allLayout);

	    // With both expand flags set, the content stretches to fill the viewport and stops
	    // shrinking at the minimum size.
	    scrollComp.setContent(allComp);
	    scrollComp.setExpandHorizontal(true);
	    scrollComp.setExpandVertical(true);
		
		Composite contentComp = new Composite(allComp, SWT.NONE);
		

		GridLayout cshellLayout = new GridLayout(1, false);
		cshellLayout.marginTop = 3;
		cshellLayout.marginBottom = 3;
		cshellLayout.marginLeft = 3;
		cshellLayout.marginRight = 3;
		cshellLayout.horizontalSpacing = 10;
		cshellLayout.verticalSpacing = 10;
		contentComp.setBackground(GuiTools.getShellBackgroundColor(shell.getDisplay()));
		contentComp.setLayout(cshellLayout);

		contentComp.pack();

		GuiTools.createHeaderLabel(contentComp,
				"Dieses Tool dient der Konfiguration aller Einstellungen zur Herstellung der Betriebsbereitschaft des Mailproxys. Alle Einstellungen werden in einer verschlüsselten Einstellungsdatei gespeichert.");

		// Begin tabs
		TabFolder tf = new TabFolder(contentComp, SWT.BORDER);

		// all tab items except the connector are not yet visible, they will be made
		// visible after encryption is done
		tabItemRestoreData = new ArrayList<TabItemRestoreData>();

		// ------------------------------------------------------------------
		// SMTP tab item
		Composite tabComp = new Composite(tf, SWT.NONE);
		// The same margins and spacing are repeated for every tab composite.
		GridLayout cTabLayout = new GridLayout(1, false);
		cTabLayout.marginTop = 3;
		cTabLayout.marginBottom = 3;
		cTabLayout.marginLeft = 3;
		cTabLayout.marginRight = 3;
		cTabLayout.horizontalSpacing = 10;
		cTabLayout.verticalSpacing = 10;
		tabComp.setLayout(cTabLayout);

		// Registered for later attachment at TAB_ITEM_SMTP instead of getting a TabItem now. The
		// composite is already a child of the folder, so its widgets exist and can be filled
		// before the tab becomes visible.
		TabItemRestoreData tird = new TabItemRestoreData();
		tird.index = TAB_ITEM_SMTP;
		tird.description = "SMTP";
		tird.containedControl = tabComp;
		tabItemRestoreData.add(tird);

		Group smtpGroup = GuiTools.buildGroup(tabComp, " SMTP Konfiguration ");
		Label header = GuiTools.createTabHeaderLabel(smtpGroup,
				"Die Konfigurationsparameter werden für die SMTP (Simple Mail Transfer Protocoll) Kommunikation zwischen Clientsystem und Mail-Proxy sowie Fachdienst der TI benötigt.");
		// Each row is anchored on the previous row's text widget, and the first row on the header
		// label. Storing toc.text in a field keeps the widget for copying and for change checks.
		TextOrCombo toc = createConfigTextEntry(smtpGroup, "Port_SMTP", header, true, false, false, 50, 10,
				"Die Portnummer, auf welcher der Mail-Proxy Nachrichten vom Clientsystem empfängt. Dieser muss auch bei der Clientsystemkonfiguration verwendet werden.",
				true);
		portSmtp = toc.text;
		toc = createConfigTextEntry(smtpGroup, "SMTP_Timeout_Client", toc.text, false, false, false, 50, 10,
				"Timeout, wie lange die Verbindung zum Clientsystem aufrecht erhalten wird wenn keine Kommandos gesendet werden\r\n",
				true);
		smtpTimeoutClient = toc.text;
		toc = createConfigTextEntry(smtpGroup, "SMTP_Timeout_Server", toc.text, false, false, false, 50, 10,
				"Timeout, wie lange die Verbindung zum Fachdienst aufrecht erhalten wird wenn keine Antworten des Fachdienstes kommen",
				true);
		smtpTimeoutServer = toc.text;
		toc = createConfigFilenameEntry(smtpGroup, "SMTP_Keyfile_Client", toc.text, true, 35,
				"Angabe des Speicherortes eines eigenen Zertifikatcontainer (.p12) zur Kommunikation mit dem Clientsystem (Outlook, Thunderbird, …). Es kann auch das bei Registrierung bereitgestellte Zertifikatsmaterial (.p12) verwendet werden.");
		smtpKeyfileClient = toc.text;
		// Secret rows use a password-style Text and a 2000-character limit; ordinary rows use 50.
		toc = createConfigTextEntry(smtpGroup, "SMTP_Keypin_Client", toc.text, true, true, false, 2000, 10,
				"Passwort des Zertifikatscontainer (.p12)", true);
		smtpKeypinClient = toc.text;
		toc = createConfigFilenameEntry(smtpGroup, "SMTP_Trustfile_Client", toc.text, false, 35,
				"Angabe des Speicherortes des Vertrauensspeicher für das Clientsystem (JKS-Datei)");
		smtpTrustfileClient = toc.text;
		toc = createConfigTextEntry(smtpGroup, "SMTP_Trustpin_Client", toc.text, false, true, false, 2000, 10,
				"Passwort des Vertrauensspeichers (JKS-Datei)", true);
		smtpTrustpinClient = toc.text;
		toc = createConfigFilenameEntry(smtpGroup, "SMTP_Keyfile_Server", toc.text, true, 35,
				"Angabe des Speicherortes des Zertifikatcontainer (.p12) zur Kommunikation mit dem Fachdienst, welches bei Registrierung der Mail bereitgestellt worden ist.");
		smtpKeyfileServer = toc.text;
		toc = createConfigTextEntry(smtpGroup, "SMTP_Keypin_Server", toc.text, true, true, false, 2000, 10,
				"Passwort des Zertifikatscontainer (.p12)", true);
		smtpKeypinServer = toc.text;
		// Dropdown rows start on the first entry of their item array.
		toc = createConfigDropdownEntry(smtpGroup, "SMTP_Login_Type", toc.text, true, 50, GuiTools.smtpLoginTypeItems,
				"Art der Authentisierung des Mail-Proxy am Fachdienst in der TI zum Versand der Nachrichten über SMTP");
		smtpLoginType = toc.combo;

		tabComp = new Composite(tf, SWT.NONE);
		cTabLayout = new GridLayout(1, false);
		cTabLayout.marginTop = 3;
		cTabLayout.marginBottom = 3;
		cTabLayout.marginLeft = 3;
		cTabLayout.marginRight = 3;
		cTabLayout.horizontalSpacing = 10;
		cTabLayout.verticalSpacing = 10;
		tabComp.setLayout(cTabLayout);

		tird = new TabItemRestoreData();
		tird.index = TAB_ITEM_POP3;
		tird.description = "POP3";
		tird.containedControl = tabComp;
		tabItemRestoreData.add(tird);

		// ------------------------------------------------------------------
		// POP3 tab item
		Group pop3Group = GuiTools.buildGroup(tabComp, " POP3 Konfiguration ");
		header = GuiTools.createTabHeaderLabel(pop3Group,
				"Die Konfigurationsparameter werden für die POP3 (Post Office Protocoll) Kommunikation zwischen Clientsystem und Mail-Proxy, sowie Fachdienst der TI benötigt.");
		toc = createConfigTextEntry(pop3Group, "Port_POP3", header, true, false, false, 50, 10,
				"Die Portnummer, auf welcher der Mail-Proxy Nachrichten vom Clientsystem empfängt. Dieser muss auch bei der Clientsystemkonfiguration verwendet werden.\r\n",
				true);
		portPop3 = toc.text;
		toc = createConfigTextEntry(pop3Group, "POP3_Timeout_Client", toc.text, false, false, false, 50, 10,
				"Timeout, wie lange die Verbindung zum Clientsystem aufrecht erhalten wird wenn keine Kommandos gesendet werden\r\n",
				true);
		pop3TimeoutClient = toc.text;
		toc = createConfigTextEntry(pop3Group, "POP3_Timeout_Server", toc.text, false, false, false, 50, 10,
				"Timeout, wie lange die Verbindung zum Fachdienst aufrecht erhalten wird wenn keine Antworten des Fachdienstes kommen",
				true);
		pop3TimeoutServer = toc.text;
		toc = createConfigFilenameEntry(pop3Group, "POP3_Keyfile_Client", toc.text, true, 35,
				"Angabe des Speicherortes eines eigenen Zertifikatcontainer (.p12) zur Kommunikation mit dem Clientsystem (Outlook, Thunderbird, …). Es kann auch das bei Registrierung bereitgestellte Zertifikatsmaterial (.p12) verwendet werden.");
		pop3KeyfileClient = toc.text;
		toc = createConfigTextEntry(pop3Group, "POP3_Keypin_Client", toc.text, true, true, false, 2000, 10,
				"Passwort des Zertifikatscontainer (.p12)", true);
		pop3KeypinClient = toc.text;
		toc = createConfigFilenameEntry(pop3Group, "POP3_Trustfile_Client", toc.text, false, 35,
				"Angabe des Speicherortes des Vertrauensspeicher für das Clientsystem (JKS-Datei)");
		pop3TrustfileClient = toc.text;
		toc = createConfigTextEntry(pop3Group, "POP3_Trustpin_Client", toc.text, false, true, false, 2000, 10,
				"Passwort des Vertrauensspeichers (JKS-Datei)", true);
		pop3TrustpinClient = toc.text;
		toc = createConfigFilenameEntry(pop3Group, "POP3_Keyfile_Server", toc.text, true, 35,
				"Angabe des Speicherortes des Zertifikatcontainer (.p12) zur Kommunikation mit dem Fachdienst, welches bei Registrierung der Mail bereitgestellt worden ist.");
		pop3KeyfileServer = toc.text;
		toc = createConfigTextEntry(pop3Group, "POP3_Keypin_Server", toc.text, true, true, false, 2000, 10,
				"Passwort des Zertifikatscontainer (.p12)", true);
		pop3KeypinServer = toc.text;
		toc = createConfigDropdownEntry(pop3Group, "POP3_Login_Type", toc.text, true, 50, GuiTools.pop3LoginTypeItems,
				"Art der Authentisierung des Mail-Proxy am Fachdienst in der TI zum Versand der Nachrichten über SMTP");
		pop3LoginType = toc.combo;

		
		// Created after the SMTP and POP3 composites, which have no TabItem yet. The folder
		// therefore holds no items, so index 0 is valid here.
		TabItem tiConnector = new TabItem(tf, SWT.BORDER, TAB_ITEM_CONNECTOR);
		tiConnector.setText("Konnektor");
		
		tabComp = new Composite(tf, SWT.NONE);
		cTabLayout = new GridLayout(1, false);
		cTabLayout.marginTop = 3;
		cTabLayout.marginBottom = 3;
		cTabLayout.marginLeft = 3;
		cTabLayout.marginRight = 3;
		cTabLayout.horizontalSpacing = 10;
		cTabLayout.verticalSpacing = 10;
		tabComp.setLayout(cTabLayout);
		tiConnector.setControl(tabComp);
		
		// ------------------------------------------------------------------
		// Connector tab item
		Group connectorGroup = GuiTools.buildGroup(tabComp, " Konnektor Konfiguration ");
		header = GuiTools.createTabHeaderLabel(connectorGroup,
				"Die Konfigurationsparameter werden benötigt, um die Kommunikation und Authentisierung mit dem Mail-Proxy herzustellen.");
		toc = createConfigTextEntry(connectorGroup, "Konnektor_URL", header, true, false, false, 50, 35,
				"Pfad zum SDS (Service Distribution Service) des Konnektors. (https://<Konnektor-IP>/connector.sds\r\n"
						+ "\r\n" + "Die IP Adresse ist über die Konnektoroberfläche zu finden oder über das vordere Display des Konnektors.",
				true);
		konnektorUri = toc.text;
		toc = createConfigTextEntry(connectorGroup, "Mandant_ID", toc.text, true, false, false, 50, 10,
				"Mandanten ID laut Konnektor Infomodell.", true);
		mandantId = toc.text;
		// Clientsystem_ID and User_ID differ from the other rows: they are anchored on the
		// previous row's mandatory marker and built with newLine false.
		toc = createConfigTextEntry(connectorGroup, "Clientsystem_ID", toc.mandatory, true, false, false, 50, 10,
				"Clientsystem ID laut Konnektor Infomodell.", false);
		clientsystemId = toc.text;
		toc = createConfigTextEntry(connectorGroup, "Workplace_ID", toc.text, true, false, false, 50, 10,
				"Workplace ID laut Konnektor Infomodell.", true);
		workplaceId = toc.text;
		// Not mandatory; the encrypt handler requires only the first three IDs.
		toc = createConfigTextEntry(connectorGroup, "User_ID", toc.mandatory, false, false, false, 50, 10,
				"User ID wenn ein HBA zur Ver-/Entschlüsselung der Konfiguration genutzt werden soll.", false);
		userId = toc.text;
		toc = createConfigTextEntry(connectorGroup, "Konnektor_Timeout", toc.text, false, false, false, 50, 10,
				"Timeout, wie lange die Verbbindung zum Konnektor aufrecht erhalten wird wenn keine Kommandos/Antworten gesendet werden\r\n",
				true);
		konnektorTimeout = toc.text;
		toc = createConfigFilenameEntry(connectorGroup, "Konnektor_Certificate", toc.text, false, 35,
				"Für die Authentisierung des Konnektors kann das Clientmodul das Zertifikat des Konnektors mit einem vorgegebenen Zertifikat vergleichen. Dazu muss hier der Name der Zertifikatsdatei angegeben werden.");
		konnektorCertificate = toc.text;
		toc = createConfigDropdownEntry(connectorGroup, "TLS_Authentisierung_Konnektor", toc.text, true, 50,
				GuiTools.tlsAuthKonnektorItems, "Art der Authentisierung des Mail-Proxy gegenüber dem Konnektor");
		tlsAuthKonnektor = toc.combo;
		// Reapplies the credential visibility and mandatory rules each time the user picks another
		// TLS option.
		tlsAuthKonnektor.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleTlsAuthSelection(tlsAuthKonnektor.getText());
			}
		});

		// Anchored on the dropdown, because that row has no text widget. Like the three rows after
		// it, this row is created as non-mandatory, and handleTlsAuthSelection later decides
		// whether it is required.
		toc = createConfigFilenameEntry(connectorGroup, "Konnektor_Keyfile", toc.combo, false, 35,
				"Angabe des Speicherortes des Zertifikatcontainer (.p12), die für eine Zertifikatsbasierte (cert) Authentisierung am Konnektor benötigt wird.\r\n"
						+ "\r\n" + " Dieses Feld muss ausgefüllt werden, wenn bei TLS_Authentisierung_Konnektor der Wert " + "\"cert\" gewählt worden ist");
		konnektorKeyfile = toc.text;
		konnektorKeyfileToc = toc;
		toc = createConfigTextEntry(connectorGroup, "Konnektor_Keypin", toc.text, false, true, false, 2000, 20,
				"Passwort des Zertifikatscontainer (.p12)\r\n" + "\r\n"
						+ "Dieses Feld muss ausgefüllt werden, wenn bei TLS_v der Wert " + "\"cert\" gewählt worden ist",
				true);
		konnektorKeypin = toc.text;
		konnektorKeypinToc = toc;
		toc = createConfigTextEntry(connectorGroup, "Konnektor_Username", toc.text, false, false, false, 50, 20,
				"Angabe des Benutzernamens des Konnektors welcher im Konnektor für den Zugriff "
						+ "eingerichtet worden ist.\r\n" + "\r\n"
						+ "Dieses Feld muss ausgefüllt werden, wenn bei TLS_Authentisierung_Konnektor der Wert "
						+ "\"basic\" gewählt worden ist",
				true);
		konnektorUsername = toc.text;
		konnektorUsernameToc = toc;
		toc = createConfigTextEntry(connectorGroup, "Konnektor_Userpin", toc.text, false, true, false, 2000, 10,
				"Passwort des Konnektorusers welcher im Konnektor eingerichtet worden ist\r\n" + "\r\n"
						+ "Dieses Feld muss ausgefüllt werden, wenn bei TLS_Authentisierung_Konnektor der Wert "
						+ "\"basic\" gewählt worden ist",
				true);
		konnektorUserpin = toc.text;
		konnektorUserpinToc = toc;

		tabComp = new Composite(tf, SWT.NONE);
		cTabLayout = new GridLayout(1, false);
		cTabLayout.marginTop = 3;
		cTabLayout.marginBottom = 3;
		cTabLayout.marginLeft = 3;
		cTabLayout.marginRight = 3;
		cTabLayout.horizontalSpacing = 10;
		cTabLayout.verticalSpacing = 10;
		tabComp.setLayout(cTabLayout);

		tird = new TabItemRestoreData();
		tird.index = TAB_ITEM_LDAP;
		tird.description = "LDAP";
		tird.containedControl = tabComp;
		tabItemRestoreData.add(tird);

		// ------------------------------------------------------------------
		// LDAP tab item
		Group ldapGroup = GuiTools.buildGroup(tabComp, " LDAP Konfiguration ");
		header = GuiTools.createTabHeaderLabel(ldapGroup,
				"Die Konfigurationsparameter werden für die Kommunikation mit dem LDAP über die definierten Konnektorschnittstelle benötigt.");
		toc = createConfigTextEntry(ldapGroup, "LDAP_URL", header, true, false, false, 50, 35,
				"Pfad für den Zugriff auf den Verzeichnisdienst in der TI. Diese Angaben werden auch für die Verschlüsselung benötigte Zertifikatsbeschaffung des Empfängers benötigt.\r\n"
						+ "\r\n" + "Beispiel: ldaps://<Konnektor-IP>:636",
				true);
		ldapUrl = toc.text;

		tabComp = new Composite(tf, SWT.NONE);
		cTabLayout = new GridLayout(1, false);
		cTabLayout.marginTop = 3;
		cTabLayout.marginBottom = 3;
		cTabLayout.marginLeft = 3;
		cTabLayout.marginRight = 3;
		cTabLayout.horizontalSpacing = 10;
		cTabLayout.verticalSpacing = 10;
		tabComp.setLayout(cTabLayout);

		tird = new TabItemRestoreData();
		tird.index = TAB_ITEM_ADVANCED;
		tird.description = "Erweitert";
		tird.containedControl = tabComp;
		tabItemRestoreData.add(tird);

		Group advancedGroup = GuiTools.buildGroup(tabComp, " Erweiterte Konfiguration ");
		header = GuiTools.createTabHeaderLabel(advancedGroup,
				"In der erweiterten Konfiguration können weitere Parameter für diverse Cachingdauern angegeben werden. Die Cachingparameter vermeiden eine unnötig oft stattfindende Anfrage an den Verzeichnisdienst oder den Konnektor und entlasten somit das System.");
		toc = createConfigTextEntry(advancedGroup, "Port_MGMT", header, false, false, false, 50, 10,
				"Die Portnummer, auf der die REST-API des ClientModule angesprochen werden kann.", true);
		portMgmt = toc.text;
		toc = createConfigTextEntry(advancedGroup, "NTP_Period", toc.text, false, false, false, 50, 10,
				"Angabe, in welchen Zeitintervallen (sekunden) der Mail-Proxy die aktuelle Zeit vom NTP Server beziehen soll.\r\n"
						+ "\r\n" + "Wird der Wert leer gelassen, gelten die spezifizierten Standardintervalle.",
				true);
		ntpPeriod = toc.text;
		toc = createConfigTextEntry(advancedGroup, "TTL_Enc_Cert", toc.text, false, false, false, 50, 10,
				"Dauer (Minuten), wie lange im Verzeichnisdienst gefundene Zertifikate vom Mailempfängern gespeichert werden. Dies vermeidet unnötige Anfragen an den Verzeichnisdienst.",
				true);
		ttlEncCert = toc.text;
		toc = createConfigTextEntry(advancedGroup, "TTL_Email_ICCSN", toc.text, false, false, false, 50, 10,
				"Dauer (Tage), wie lange eine Zuordnung einer SMC-B / HBA zu einer E-Mail Adresse, welche im Rahmen der Entschlüsselung einer E-Mail benötigt wird, zwischengespeichert wird.\r\n"
						+ "\r\n" + "Dies vermeidet unnötige Anfragen an den Konnektor zur Abfrage vorhandener Karten im KT.",
				true);
		ttlEmailIccsn = toc.text;
		// Built over GuiTools.booleanItems; checkForChanges compares this value without regard to
		// case.
		toc = createConfigDropdownEntry(advancedGroup, "PROT_PERF", toc.text, false, 50, GuiTools.booleanItems,
				"Auswahl, ob vom Mail-Proxy ein Performance Protokoll geschrieben werden soll.");
		protPerf = toc.combo;

		// Begin buttons
		Composite buttonComp = new Composite(allComp, SWT.NONE);
		buttonComp.setBackground(GuiTools.getShellBackgroundColor(shell.getDisplay()));

		// Three columns, one for each of the encrypt, save and close buttons, added in that order.
		GridLayout buttonLayout = new GridLayout(3, false);
		buttonLayout.marginBottom = 0;
		buttonLayout.marginLeft = 0;
		buttonLayout.marginRight = 0;
		buttonLayout.marginTop = 0;
		buttonLayout.verticalSpacing = 10;
		buttonComp.setLayout(buttonLayout);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		buttonComp.setLayoutData(gd);

		Button encryptButton = new Button(buttonComp, SWT.PUSH);
		encryptButton.setText(" Verschlüsselung einstellen ");
		encryptButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));

		Button saveButton = new Button(buttonComp, SWT.PUSH);
		saveButton.setText(" Speichern ");
		// Pressing Return in the window triggers Speichern, but only while the button is enabled.
		shell.setDefaultButton(saveButton);
		saveButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		// Validates in a fixed order: mandatory rows, URL format, host extraction, then the TLS
		// credential rules. It then copies the input, writes the config file and saves the secrets
		// once per chosen card. Any validation failure shows a warning and leaves the dialog open.
		saveButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent se) {

				boolean mandatoryFieldsEmpty = false;
				boolean isFirstField = true;
				// Every row is checked before the warning appears, so all empty rows are marked at
				// once. Text is tested untrimmed, so a field holding only spaces passes here even
				// though it is saved empty.
				for (TextOrCombo toc : mandatoryFields) {
					if ((toc.text != null && toc.text.getText() != null && !toc.text.getText().isEmpty())
							|| (toc.combo != null && toc.combo.getText() != null && !toc.combo.getText().isEmpty())) {
						toc.getActiveControl().setBackground(
								GuiTools.getTextfieldBackgroundColor(toc.getActiveControl().getDisplay()));
					} else {
						mandatoryFieldsEmpty = true;
						toc.getActiveControl().setBackground(
								GuiTools.getTextfieldValidationColor(toc.getActiveControl().getDisplay()));
						if (isFirstField) {
							isFirstField = false;
						}
					}
				}
				
				if (mandatoryFieldsEmpty) {
					DialogWarn wel = new DialogWarn(shell, "Es sind nicht alle Pflicht-Felder ausgefüllt!");
					wel.open();
					return;
				}

				// test if valid Konnektor Uri is provided
				if (!URLValidator.isValid(konnektorUri.getText())) {
					DialogWarn wel = new DialogWarn(shell, "Konnektor URL hat nicht das richtige Format.");
					wel.open();
					return;
				}

				// extract hostname for ntp server
				try {
					// Keeps only the host part of the URL, without scheme, port or path. This must
					// happen before copyAllValuesToConfig writes the host as NTP_SERVER_ADDRESS.
					ntpServerAddress = new URL(konnektorUri.getText()).getHost();
				} catch (MalformedURLException e1) {
					DialogWarn wel = new DialogWarn(shell, "Konnektor URL enthält keinen Host.");
					wel.open();
					return;
				}

				// check fields for auth konnektor
				String selectedAuthKonnektor = tlsAuthKonnektor.getText();
				// Basic needs both username and userpin, and cert needs both keyfile and keypin;
				// any other selection has no credential check.
				if (selectedAuthKonnektor.equals(GuiTools.tlsAuthKonnektorBasic)
						&& (konnektorUsername.getText().isEmpty() || konnektorUserpin.getText().isEmpty())) {
					MessageBox dialog = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					dialog.setText(GuiTools.windowTitle);
					dialog.setMessage(
							"Wenn bei TLS_Authentisierung_Konnektor der Wert \"basic\" gewählt worden ist, müssen die Felder USERNAME und USERPIN ausgefüllt werden.");
					dialog.open();
					return;
				}
				if (selectedAuthKonnektor.equals(GuiTools.tlsAuthKonnektorCert)
						&& (konnektorKeyfile.getText().isEmpty() || konnektorKeypin.getText().isEmpty())) {
					MessageBox dialog = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					dialog.setText(GuiTools.windowTitle);
					dialog.setMessage(
							"Wenn bei TLS_Authentisierung_Konnektor der Wert \"cert\" gewählt worden ist, müssen die Felder KEYFILE und KEYPIN ausgefüllt werden.");
					dialog.open();
					return;
				}

				// A failure here writes a fatal log entry and ends the process without showing a
				// dialog.
				try {
					copyAllValuesToConfig();
				} catch (Exception e) {
					FehlerLogger.writeFehlerLogFatal("" + Thread.currentThread().getId(),
							"error on copying user input into config object:" + e.getMessage());
					System.exit(0);
				}
				// The config file is written first. If that fails, no secrets are saved and the
				// dialog stays open with a warning.
				try {
					config.saveConfigToFile();
				} catch (Exception e2) {
					FehlerLogger.writeFehlerLogFatal("" + Thread.currentThread().getId(), "error on writing config file");
					DialogWarn wel = new DialogWarn(shell, "Die Konfiguration konnte nicht gespeichert werden.");
					wel.open();
					return;
				}

				// Reuses the same context and switches its ICCSN for each card. Failures are
				// collected, so one bad card does not stop the saves for the remaining cards.
				ArrayList<String> failedIccsn = new ArrayList<String>();
				for (String iccsn : chosenCardIccsns) {
					cryptoCardContext.setIccsn(iccsn);
					try {
						secretsConfig.saveConfigToFile(cryptoCardContext);
					} catch (Exception e1) {
						FehlerLogger.writeFehlerLogFatal("" + Thread.currentThread().getId(),
								"error on writing secrets file");
						failedIccsn.add(iccsn);
					}
				}

				if (failedIccsn.size() > 0) {
					// Joins the failed ICCSNs with a comma and a space; failures for A and B
					// produce A, B.
					String failedIccsnsAsString = null;
					for (String s : failedIccsn) {
						failedIccsnsAsString = failedIccsnsAsString == null ? s
								: failedIccsnsAsString + ", " + s;
					}
					FehlerLogger.writeFehlerLogFatal("" + Thread.currentThread().getId(),
							"error occured for iccsn " + failedIccsnsAsString);
					MessageBox dialog = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					dialog.setText(GuiTools.windowTitle);
					dialog.setMessage("Fehler beim Speichern von Secret Dateien.");
					dialog.open();
				} else {
					MessageBox dialog = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					dialog.setText(GuiTools.windowTitle);
					dialog.setMessage("Das Speichern war erfolgreich.");
					dialog.open();
					doUpdate = true;
				}
			}
		});

		// Stays disabled until the encrypt handler has completed a card choice with at least one
		// card.
		saveButton.setEnabled(false);

		// Checks the connector input, copies it to config, and asks for the cards used to encrypt
		// the secrets. On the first successful choice it may load an existing secrets file. Each
		// successful choice replaces the remembered cards, attaches the held-back tabs and enables
		// saving.
		encryptButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// test if valid Konnektor Uri is provided
				if (!URLValidator.isValid(konnektorUri.getText())) {
					DialogWarn wel = new DialogWarn(shell, "Konnektor URL hat nicht das richtige Format.");
					wel.open();
					return;
				}

				// mandant, clientsystem and workplace are mandatory
				if (mandantId.getText().isEmpty() || clientsystemId.getText().isEmpty()
						|| workplaceId.getText().isEmpty()) {
					// User_ID is not among the required fields.
					DialogWarn wel = new DialogWarn(shell,
							"Die Felder Mandant_ID, Clientsystem_ID, Workplace_ID müssen ausgefüllt werden.");
					wel.open();
				} else {

					// check fields for auth konnektor
					String selectedAuthKonnektor = tlsAuthKonnektor.getText();
					if (selectedAuthKonnektor.equals(GuiTools.tlsAuthKonnektorBasic)
							&& (konnektorUsername.getText().isEmpty() || konnektorUserpin.getText().isEmpty())) {
						MessageBox dialog = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
						dialog.setText(GuiTools.windowTitle);
						dialog.setMessage(
								"Wenn bei TLS_Authentisierung_Konnektor der Wert \"basic\" gewählt worden ist, müssen die Felder USERNAME und USERPIN ausgefüllt werden.");
						dialog.open();
						return;
					}
					if (selectedAuthKonnektor.equals(GuiTools.tlsAuthKonnektorCert)
							&& (konnektorKeyfile.getText().isEmpty() || konnektorKeypin.getText().isEmpty())) {
						MessageBox dialog = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
						dialog.setText(GuiTools.windowTitle);
						dialog.setMessage(
								"Wenn bei TLS_Authentisierung_Konnektor der Wert \"cert\" gewählt worden ist, müssen die Felder KEYFILE und KEYPIN ausgefüllt werden.");
						dialog.open();
						return;
					}

					// On failure the user sees a warning, and the process then exits.
					try {
						copyKonnektorValuesToConfig();
					} catch (Exception e1) {
						FehlerLogger.writeFehlerLogFatal("" + Thread.currentThread().getId(),
								"error on copying user input into config object: " + e1.getMessage());
						DialogWarn wel = new DialogWarn(shell, "Technischer Fehler beim Übetragen der Konfigurationswerte.");
						wel.open();
						System.exit(0);
					}

					// here we query all certificate/iccsns, which are existing in konnektor
					DialogCertChoice cd = null;
					// Receives the connector config, the fresh context and the previous selection.
					// A null result is treated as a connector error and an empty list as no
					// selection; in both cases the tabs stay hidden and Speichern stays disabled.
					cd = new DialogCertChoice(shell);
					ArrayList<String> chosenCards = cd.open(config, cryptoCardContext, chosenCardIccsns);
					// we get a list with selected card iccsns
					if (chosenCards == null) {
						FehlerLogger.writeFehlerLogFatal("" + Thread.currentThread().getId(),
								"no answer from connector");
						DialogWarn wel = new DialogWarn(shell, "Fehler in der Kommunikation mit dem Konnektor.");
						wel.open();
					} else if (chosenCards.size() == 0) {
						FehlerLogger.writeFehlerLogFatal("" + Thread.currentThread().getId(),
								"no card chosen for encryption");
						DialogWarn wel = new DialogWarn(shell,
								"Es muss mindestens eine Karte für die Verschlüsselung der Konfiguration gewählt werden.");
						wel.open();
					} else {

						String secretsFilename = null;
						List<String> existingConfigFiles = PropertyUtil.searchSecretFiles();
						// A file name is derived only when SECRETS_FILE is unset or empty: the
						// first chosen card whose conf/<ICCSN>.sec appears in the files found on
						// disk wins. For chosen cards A and B with only conf/B.sec present, A
						// resets the name to null and B keeps conf/B.sec. When SECRETS_FILE is
						// set, the name stays null and nothing is read.
						if (secretsConfig.getParameterValue(CmSecretsProvider.SecretsParameter.SECRETS_FILE) == null
								|| secretsConfig.getParameterValue(CmSecretsProvider.SecretsParameter.SECRETS_FILE).isEmpty()) {
							for (String ic : chosenCards) {
								secretsFilename = "conf/" + ic + ".sec";
								if (existingConfigFiles.contains(secretsFilename)) {
									break;
								}
								secretsFilename = null;
							}
						}

						// A successful read replaces the context with the one from the file,
						// decrypts the secrets, and reloads every field from the providers,
						// overwriting edits made so far.
						if (isSecretsRead == false && secretsFilename != null && new File(secretsFilename).exists()) {
							try {
								cryptoCardContext = secretsConfig.readSecretsFile(secretsFilename);
								secretsConfig.decrypt(cryptoCardContext);
								copyFromConfig();
							} catch (Exception e1) {
								FehlerLogger.writeFehlerLogFatal("" + Thread.currentThread().getId(),
										"error on reading secrets file");
								// existingSecretFileIccsns is the same list as chosenCardIccsns,
								// so here it holds either the caller's list or the last selection;
								// the warning appears only when that list is non-empty.
								if (existingSecretFileIccsns != null && existingSecretFileIccsns.size() > 0) {
									DialogWarn wel = new DialogWarn(shell, "Die Secrets konnten nicht gelesen werden.");
									wel.open();
								}
							}
							// Set even after a failure, so the read is never retried in this
							// dialog.
							isSecretsRead = true;
						}

						// keep chosen cards
						chosenCardIccsns.clear();
						// The caller's list is refilled in place rather than replaced, so the
						// caller keeps a live reference to the selection.
						for (String iccsn : chosenCards) {
							chosenCardIccsns.add(iccsn);
						}

						// make all tabs visible
						enableAllTabs(tf);

						// enable save button
						saveButton.setEnabled(true);
					}
				}
			}
		});

		Button cancelButton = new Button(buttonComp, SWT.PUSH);
		cancelButton.setText(" Schließen ");
		cancelButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// With no changes the shell closes immediately; with changes DialogLeave must
				// confirm first. dispose does not raise SWT.Close, so the close listener does not
				// ask a second time.
				if (checkForChanges()) {
					DialogLeave wel = new DialogLeave(shell);
					if (wel.open()) {
						shell.setVisible(false);
						shell.dispose();
					}
				} else {
					shell.setVisible(false);
					shell.dispose();
				}

			}
		});

		buttonComp.pack();

		
		// recalc margins from the available space
		contentComp.pack();
		// First layout pass; it gives every composite a real size, which the margin corrections
		// below are measured against.
		allComp.pack();
		scrollComp.pack();
		shell.pack();

		// Adds up the children's heights plus spacing. For children of 40 and 600 with spacing 10
		// the total is 660; with a content height of 700 the difference of 40 exceeds 15, so the
		// bottom margin becomes (660 - 700) / 2 - 3 = -23.
		int size = 0;
		for(Control con : contentComp.getChildren()) {
			size = size + con.getSize().y;
			size = size + cshellLayout.verticalSpacing;
		}
		cshellLayout.marginBottom = getMarginCorrection(contentComp.getSize().y, size, cshellLayout.marginBottom);

		// Horizontal version of the correction: the outer composite's width is measured against
		// the content width.
		allLayout.marginRight = getMarginCorrection(allComp.getSize().x, contentComp.getSize().x, allLayout.marginRight);
		
		size = 0;
		for(Control con : allComp.getChildren()) {
			size = size + con.getSize().y;
			size = size + allLayout.verticalSpacing;
		}
		// Applies the same height correction one level out, to the rows of allComp.
		allLayout.marginBottom = getMarginCorrection(allComp.getSize().y, size, allLayout.marginBottom);

		// The result is negated, so a negative correction becomes a positive right margin. With
		// allComp 900 wide and smtpGroup 700 wide minus a FormLayout margin of 5, the correction
		// is (695 - 900) / 2 - 3 = -105, which gives 105. The cast requires buildGroup to give the
		// group a FormLayout.
		buttonLayout.marginRight = -getMarginCorrection(allComp.getSize().x, smtpGroup.getSize().x - ((FormLayout)smtpGroup.getLayout()).marginRight, buttonLayout.marginRight);

		// recalc layout with the corrected margins
		buttonComp.pack();
		// Second pass, so the corrected margins take effect before the scroll minimum is measured.
		contentComp.pack();
		allComp.pack();
		scrollComp.pack();
		shell.pack();
		
	    // The minimum size is the content's preferred size plus 10 pixels of height; below that
	    // size the scroll bars appear.
	    Point allSize = allComp.computeSize (SWT.DEFAULT, SWT.DEFAULT);
	    scrollComp.setMinSize (allSize.x, allSize.y + 10);

		// show previously stored config values
		copyFromConfig();
		// The IDs come from the context because copyFromConfig leaves them alone.
		// handleTlsAuthSelection runs last so it sees the TLS value that was just loaded.
		copyFromContext();
		handleTlsAuthSelection(tlsAuthKonnektor.getText());
	}
	
	/**
	 * Creates a TabItem for each held-back tab at its recorded index and then empties the list, so
	 * later calls add nothing. The list holds indices 1 to 4 in ascending order, so each insertion
	 * point equals the current item count. In any other order an index could exceed the count,
	 * which SWT rejects with an IllegalArgumentException.
	 */
	private void enableAllTabs(TabFolder tabFolder) {
		for(TabItemRestoreData tird : tabItemRestoreData) {
			TabItem ti = new TabItem(tabFolder, SWT.BORDER, tird.index);
			ti.setText(tird.description); 

			ti.setControl(tird.containedControl);
		}
		
		tabItemRestoreData.clear();
	}
	

	/**
	 * Builds a label, a mandatory marker and a Text, lays them out through
	 * GuiTools.buildFormLayoutText, and returns them as one row. contentLength becomes the text
	 * limit and fieldLength is handed to the layout. A true mandatory flag adds the row to
	 * mandatoryFields.
	 */
	private TextOrCombo createConfigTextEntry(Composite g, String labelText, Control previousLabel, boolean mandatory,
			boolean secret, boolean readonly, int contentLength, int fieldLength, String toolTip, boolean newLine) {
		Label l = new Label(g, SWT.NONE);
		Font font = GuiTools.getTextfieldLabelFont(l.getDisplay());
		l.setFont(font);
		Color myColor = GuiTools.getInfoLabelColor(l.getDisplay());
		l.setForeground(myColor);
		l.setText(labelText);
		l.setAlignment(SWT.LEFT);

		Label m = null;
		m = new Label(g, SWT.NONE);
		font = GuiTools.getTextfieldLabelFont(m.getDisplay());
		m.setFont(font);
		myColor = GuiTools.getTextfieldMandatoryColor(m.getDisplay());
		m.setForeground(myColor);
		m.setText("*");
		m.setAlignment(SWT.LEFT);
		m.setVisible(false);
		// The marker is created even for optional rows, so handleTlsAuthSelection can show it
		// later.
		if (mandatory) {
			m.setVisible(true);
		}

		int textboxStyle = SWT.BORDER;
		// Secret rows get the SWT password style, so their input is masked.
		if (secret) {
			textboxStyle = textboxStyle | SWT.PASSWORD;
		}
		Text t = new Text(g, textboxStyle);
		
		t.setFont(GuiTools.getTextfieldFont(t.getDisplay()));
		
		myColor = GuiTools.getTextfieldColor(t.getDisplay());
		t.setForeground(myColor);
		t.setTextLimit(contentLength);
		t.setToolTipText(toolTip);
		if (readonly) {
			t.setEditable(false);
		}

		GuiTools.buildFormLayoutText(previousLabel, l, m, fieldLength, t, newLine);

		TextOrCombo toc = new TextOrCombo(t, l, m);

		if (mandatory) {
			mandatoryFields.add(toc);
		}

		return toc;
	}

	/**
	 * Builds a row around a read-only Combo. The combo starts on items[0], so items must contain
	 * at least one entry.
	 */
	private TextOrCombo createConfigDropdownEntry(Composite g, String labelText, Control previousLabel, boolean mandatory,
			int contentLength, String[] items, String toolTip) {
		Label l = new Label(g, SWT.NONE);
		l.setFont(GuiTools.getTextfieldLabelFont(l.getDisplay()));
		Color myColor = GuiTools.getInfoLabelColor(l.getDisplay());
		l.setForeground(myColor);
		l.setText(labelText);
		l.setAlignment(SWT.LEFT);

		Label m = null;
		m = new Label(g, SWT.NONE);
		m.setFont(GuiTools.getTextfieldLabelFont(m.getDisplay()));
		myColor = GuiTools.getTextfieldMandatoryColor(m.getDisplay());
		m.setForeground(myColor);
		m.setText("*");
		m.setAlignment(SWT.LEFT);
		m.setVisible(false);
		if (mandatory) {
			m.setVisible(true);
		}

		Combo combo = new Combo(g, SWT.READ_ONLY);
		combo.setFont(GuiTools.getTextfieldFont(combo.getDisplay()));

		myColor = GuiTools.getTextfieldColor(combo.getDisplay());
		combo.setForeground(myColor);
		combo.setTextLimit(contentLength);
		combo.setToolTipText(toolTip);

		combo.setItems(items);
		combo.setText(items[0]);

		GuiTools.buildFormLayoutDropdown(previousLabel, l, m, combo);

		TextOrCombo toc = new TextOrCombo(combo, l, m);

		if (mandatory) {
			mandatoryFields.add(toc);
		}

		return toc;
	}

	/**
	 * Builds a row whose Text has a fixed limit of 250 characters, plus a Suchen button that fills
	 * the field from a file dialog. This is the only row type that stores a button, which
	 * handleTlsAuthSelection toggles for the keyfile.
	 */
	private TextOrCombo createConfigFilenameEntry(Composite g, String labelText, Control previousLabel, boolean mandatory,
			int fieldLength, String toolTip) {
		final int contentLength = 250;
		Label l = new Label(g, SWT.NONE);
		Font font = GuiTools.getTextfieldLabelFont(l.getDisplay());
		l.setFont(font);
		Color myColor = GuiTools.getInfoLabelColor(l.getDisplay());
		l.setForeground(myColor);
		l.setText(labelText);
		l.setAlignment(SWT.LEFT);

		Label m = null;
		m = new Label(g, SWT.NONE);
		font = GuiTools.getTextfieldLabelFont(m.getDisplay());
		m.setFont(font);
		myColor = GuiTools.getTextfieldMandatoryColor(m.getDisplay());
		m.setForeground(myColor);
		m.setText("*");
		m.setAlignment(SWT.LEFT);
		m.setVisible(false);
		if (mandatory) {
			m.setVisible(true);
		}

		final Text t = new Text(g, SWT.BORDER);
		
		t.setFont(GuiTools.getTextfieldFont(t.getDisplay()));

		myColor = GuiTools.getTextfieldColor(t.getDisplay());
		t.setForeground(myColor);
		t.setTextLimit(contentLength);
		t.setToolTipText(toolTip);

		Button fileSelectButton = null;
		{
			fileSelectButton = new Button(g, SWT.PUSH);
			fileSelectButton.setText(" Suchen ");
			final Text filename = t;
			fileSelectButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {

					FileDialog fd = new FileDialog(shell, SWT.OPEN);
					fd.setText("Open");
					String selected = fd.open();
					// A cancelled dialog returns null and leaves the current path untouched.
					if (selected != null) {
						filename.setText(selected);
					}

					filename.redraw();
				}
			});

		}

		GuiTools.buildFormLayoutFilename(previousLabel, l, m, fieldLength - 0, t, fileSelectButton);
		
		TextOrCombo toc = new TextOrCombo(t, l, m, fileSelectButton);

		if (mandatory) {
			mandatoryFields.add(toc);
		}

		return toc;
	}

	/**
	 * Used by both copy-to-config methods on every file-path field; copyFromConfig passes stored
	 * paths through unescapePath.
	 */
	private String escapePath(String path) {
		return path.replaceAll("\\\\", "\\\\").replaceAll(":", "\\:");
	}

	/**
	 * First turns each backslash-colon into a colon, then each pair of backslashes into one, so a
	 * stored C\:\\dir becomes C:\dir.
	 */
	private String unescapePath(String path) {
		return path.replaceAll("\\\\:", ":").replaceAll("\\\\\\\\", "\\\\");
	}

	/**
	 * Returns defaultMargin unless the outer size exceeds the inner size by more than 15. In that
	 * case it returns a negative margin of half the gap minus 3: outer 500 and inner 400 give (400
	 * - 500) / 2 - 3 = -53.
	 */
	private int getMarginCorrection(int outerSize, int innerSize, int defaultMargin) {
		int marginCorrection = defaultMargin;
		// only correct if the outer area is noticeably larger
		if((outerSize - innerSize) > 15) {
			marginCorrection = (innerSize - outerSize) / 2 - 3;
		}
		return marginCorrection;
	}
	
	/**
	 * Compares every stored value with the trimmed widget text and stops at the first difference.
	 * Paths are compared as stored, with no unescaping. A null stored value counts as different
	 * from any field text, even empty text. The four IDs are compared with the current context,
	 * and ntpServerAddress is not compared.
	 */
	private boolean checkForChanges() {
		boolean hasChanged = false;

		hasChanged = hasChanged || isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.PORT_SMTP), portSmtp.getText().trim());
		hasChanged = hasChanged || isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.PORT_POP3), portPop3.getText().trim());
		hasChanged = hasChanged || isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.PORT_MGMT), portMgmt.getText().trim());
		hasChanged = hasChanged || isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.TLS_AUTH_KONNEKTOR), tlsAuthKonnektor.getText().trim());
		hasChanged = hasChanged || isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_TIMEOUT), konnektorTimeout.getText().trim());
		hasChanged = hasChanged || isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.SMTP_TIMEOUT_SERVER), smtpTimeoutServer.getText().trim());
		hasChanged = hasChanged || isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.SMTP_TIMEOUT_CLIENT), smtpTimeoutClient.getText().trim());
		hasChanged = hasChanged || isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.POP3_TIMEOUT_SERVER), pop3TimeoutServer.getText().trim());
		hasChanged = hasChanged || isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.POP3_TIMEOUT_CLIENT), pop3TimeoutClient.getText().trim());
		hasChanged = hasChanged || isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.TTL_ENC_CERT), ttlEncCert.getText().trim());
		hasChanged = hasChanged || isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.TTL_EMAIL_ICCSN), ttlEmailIccsn.getText().trim());
		// Compared without regard to case, and only when a value is stored, so a stored value that
		// differs from the combo item only in case, or a missing value, does not count as a
		// change.
		hasChanged = hasChanged || (config.getParameterValue(CmPropertyProvider.Parameter.PROT_PERF) != null && isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.PROT_PERF).toLowerCase(), protPerf.getText().trim().toLowerCase()));
		hasChanged = hasChanged || isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_URI), konnektorUri.getText().trim());
		hasChanged = hasChanged || isUnequal(cryptoCardContext.getMandantId(), mandantId.getText().trim());
		hasChanged = hasChanged || isUnequal(cryptoCardContext.getClientsystemId(), clientsystemId.getText().trim());
		hasChanged = hasChanged || isUnequal(cryptoCardContext.getWorkplaceId(), workplaceId.getText().trim());
		hasChanged = hasChanged || isUnequal(cryptoCardContext.getUserId(), userId.getText().trim());
		hasChanged = hasChanged || isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_KEYFILE), konnektorKeyfile.getText().trim());
		hasChanged = hasChanged || isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_KEYPIN), konnektorKeypin.getText().trim());
		hasChanged = hasChanged || isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_USERNAME), konnektorUsername.getText().trim());
		hasChanged = hasChanged || isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_USERPIN), konnektorUserpin.getText().trim());
		hasChanged = hasChanged || isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.KONNEKTOR_CERTIFICATE), konnektorCertificate.getText().trim());
		hasChanged = hasChanged || isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.LDAP_URL), ldapUrl.getText().trim());
		hasChanged = hasChanged || isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.SMTP_KEYFILE_CLIENT), smtpKeyfileClient.getText().trim());
		hasChanged = hasChanged || isUnequal(secretsConfig.getParameterValue(CmSecretsProvider.SecretsParameter.SMTP_KEYPIN_CLIENT), smtpKeypinClient.getText().trim());
		hasChanged = hasChanged || isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.SMTP_TRUSTFILE_CLIENT), smtpTrustfileClient.getText().trim());
		hasChanged = hasChanged || isUnequal(secretsConfig.getParameterValue(CmSecretsProvider.SecretsParameter.SMTP_TRUSTPIN_CLIENT), smtpTrustpinClient.getText().trim());
		hasChanged = hasChanged || isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.SMTP_KEYFILE_SERVER), smtpKeyfileServer.getText().trim());
		hasChanged = hasChanged || isUnequal(secretsConfig.getParameterValue(CmSecretsProvider.SecretsParameter.SMTP_KEYPIN_SERVER), smtpKeypinServer.getText().trim());
		hasChanged = hasChanged || isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.SMTP_LOGIN_TYPE), smtpLoginType.getText().trim());
		hasChanged = hasChanged || isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.POP3_KEYFILE_CLIENT), pop3KeyfileClient.getText().trim());
		hasChanged = hasChanged || isUnequal(secretsConfig.getParameterValue(CmSecretsProvider.SecretsParameter.POP3_KEYPIN_CLIENT), pop3KeypinClient.getText().trim());
		hasChanged = hasChanged || isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.POP3_TRUSTFILE_CLIENT), pop3TrustfileClient.getText().trim());
		hasChanged = hasChanged || isUnequal(secretsConfig.getParameterValue(CmSecretsProvider.SecretsParameter.POP3_TRUSTPIN_CLIENT), pop3TrustpinClient.getText().trim());
		hasChanged = hasChanged || isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.POP3_KEYFILE_SERVER), pop3KeyfileServer.getText().trim());
		hasChanged = hasChanged || isUnequal(secretsConfig.getParameterValue(CmSecretsProvider.SecretsParameter.POP3_KEYPIN_SERVER), pop3KeypinServer.getText().trim());
		hasChanged = hasChanged || isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.POP3_LOGIN_TYPE), pop3LoginType.getText().trim());		
		hasChanged = hasChanged || isUnequal(config.getParameterValue(CmPropertyProvider.Parameter.NTP_PERIOD), ntpPeriod.getText().trim());
		
		
		return hasChanged;
	}
	
	/**
	 * A null-safe inequality check: two nulls count as equal, and null against any string counts
	 * as unequal.
	 */
	private boolean isUnequal(String value1, String value2) {
		boolean equal = false;
		if((value1 == null) && (value2 == null)) {
			equal = true;
		} else if((value1 != null) && (value2 != null)) {
			
			if(value1.equals(value2)) {
				equal = true;
			} else {
				equal = false;
			}
		} else {
			equal = false;
		}
		
		return !equal;
	}

	/**
	 * Blocks until the shell is disposed, so the caller can read the results only afterwards. With
	 * a 1920x1080 screen and an 800x1200 shell, the usable height is 1030. x becomes 560, y
	 * becomes (1030 - 1200) / 2 = -85 and is clamped to 0, and the height shrinks to 1030.
	 */
	public void show() {

		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		int screenWidth = gd.getDisplayMode().getWidth();
		// 50 pixels of screen height are left unused by the window.
		int screenHeight = gd.getDisplayMode().getHeight() - 50;

		Rectangle bounds = display.getBounds();
		Rectangle rect = shell.getBounds();
		int x = bounds.x + ((screenWidth - rect.width) / 2);
		// y is computed from the unclamped shell height, which is why a tall shell ends up with a
		// negative y before the clamp below.
		int y = bounds.y + ((screenHeight - rect.height) / 2);

		shell.setSize(rect.width, Math.min(rect.height, screenHeight));
		shell.setLocation(x, Math.max(0, y));

		shell.open();
		// Standard SWT loop: dispatch pending events, otherwise sleep until the next event
		// arrives.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

}
