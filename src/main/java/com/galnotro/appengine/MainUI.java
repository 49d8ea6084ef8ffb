/*
 * Runs the whole user interface as a MIDlet: it builds every screen, command and menu from label
 * tables indexed by languageIndex, and routes each command and item change to an action. The
 * constructor loads saved options from the DeviceRegistry, creates the two list tasks and calls
 * buildUi. startApp then checks the clock and Bluetooth, picks the first screen, opens the sound
 * player and starts discovery. Events arrive at onEvent by kind and turn into vibration, sound,
 * list refreshes or send-result alerts. DeviceListTask and MessageListTask are queued through
 * Display.callSerially and share devices, deviceMenu, messages, messageIndex and selectedDevice
 * with this class.
 */
package com.galnotro.appengine;

import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

import unnamed.ActivationManager;
import unnamed.BtDevice;
import unnamed.BluetoothDeviceInfo;
import unnamed.BluetoothFacade;
import unnamed.DeviceRegistry;
import unnamed.IconResolver;
import unnamed.InfoRecord;
import unnamed.LabeledValue;
import unnamed.LineDef;
import unnamed.MainController;
import unnamed.MenuCanvas;
import unnamed.MenuDefinition;
import unnamed.MenuGroup;
import unnamed.MenuRegistry;
import unnamed.Notifier;
import unnamed.ScreenStack;
import unnamed.SmsSender;
import unnamed.SoundPlayer;
import unnamed.Template;
import unnamed.WebLauncher;

// Controller class 
public class MainUI extends MIDlet implements CommandListener, ItemStateListener {

    /**
     * Index into every label table; the language group offers English, French and Italian as 0, 1
     * and 2. Labels are copied into screens and commands when buildUi runs, so a change only shows
     * once buildUi runs again, as saveSettings makes it do.
     */
    private int languageIndex = 0;
    /**
     * Country as chosen in the country groups: 0 UK, 1 France, 2 Other, in the order those groups
     * append them. It picks the price row of the license form, and country 2 gets no price row.
     */
    private int countryIndex;
    
    /**
     * Display of this MIDlet, also handed to the screen stack in the constructor.
     */
    public Display display;
    
    /**
     * One alert serves both progress and outcome: showSending gives it an endless timeout, the
     * gauge and the cancel command, and showSendResult swaps in the result text, drops the command
     * and times it out after 1000 ms.
     */
    public Alert sendingAlert;
    public Gauge sendingGauge;
    public TextBox messageBox;
    public TextBox editBox;
    public Alert warningAlert;
    /**
     * DeviceListTask adds the rows; selectedIndex is used directly as an index into devices, so
     * the rows and that array must keep the same order.
     */
    public volatile MenuCanvas deviceMenu;
    /**
     * One row per entry of messages, in the same order, so messageIndex addresses both.
     */
    public MenuCanvas messageMenu;
    /**
     * Filled by showStats with the activity time and the notifier counters.
     */
    public MenuCanvas logMenu;
    public MenuCanvas mainMenu;
    public Form settingsForm;
    /**
     * Navigation stack; buildUi clears it, so rebuilding the interface also drops the back
     * history.
     */
    public ScreenStack screens;
    
    /**
     * Action lists for device rows, rebuilt in the current language by initItemLists and attached
     * to the device-list line definitions in buildUi.
     */
    public String[] messageOptions;
    public String[] deleteOptions;
    public String[] confirmOptions;
    public String[] deleteConfirmOptions;

    /**
     * buildUi recreates every command, and commandAction compares several of them by identity, so
     * only the instances from the latest build match.
     */
    public Command exitCommand;    
    public Command selectCommand;
    public Command backCommand;
    public Command okCommand;
    public Command cancelCommand;
    public Command showLogCommand;
    /**
     * Same OK label as okCommand but a separate object, so commandAction tells the edit box's OK
     * from the new-message box's OK by identity.
     */
    public Command editOkCommand;
    
    /**
     * Exposed through getDbErrors so MessageListTask can raise its database error in the current
     * language.
     */
    private static final String[] dbErrorLabels = {
        "Unable to obtain and process messages from the database",
        "Erreur pour la lecture des messages de la base de données",
        "IT",
        "CN"
    };
    
    /**
     * Shown by startApp when a MediaException escapes its steps.
     */
    private static final String[] musicErrorLabels = 
    {
    	"Error loading music resources",
    	"Erreur sur chargement de la musique",
        "Errore nel caricamento della musica",
        "CN"
    };
    
    /**
     * Shown under soundConflictTitle when the sound player fails to open; sound then stays off
     * until the next startApp.
     */
    private static final String[] soundConflictText = 
    {
    	"A conflict with the phone's media player was detected. The sound will be disabled.",
    	"Un conflit avec le lecteur audio du téléphone est détecter. Le son sera désactivé.",
        "A conflict with the phone's media player was detected. The sound will be disabled.",
        "CN"
    };
    
    private static final String[] soundConflictTitle = 
    {
    	"Sound conflict",
    	"Conflit sonore",
        "Sound conflict",
    	"CN"
    };    
    
    /**
     * Label of selectCommand.
     */
    private static final String labels[] = {
        "Select",
        "Sélectionner",
        "Seleziona",
        "CN"
    };
    
    /**
     * commandAction matches this text to open the selected main menu entry and to submit the
     * activation key.
     */
    private static final String okLabels[] = {
        "OK",
        "OK",
        "OK",
        "CN"
    };

    /**
     * Any command with this text exits, including the one built by showExpiredAlert, which is a
     * separate object from exitCommand.
     */
    private static final String exitLabels[] = {
        "Exit",
        "Sortir",
        "Chiudi",
        "CN"
      };    

    private static final String cancelLabels[] = {
        "Cancel",
        "Annuler",
        "Annull.",
        "CN"
      };   
    
    private static final String selectLabels[] = {
    	"Select",
    	"Sélectionner",
        "Seleziona",
        "CN"
      };    
    
    private static final String vibrateLabels[] = {
    	"Vibrate",
    	"Vibreur",
        "Vibrazione",
        "CN"
      };
    
    /**
     * saveSettings turns vibration on only when the selected vibrate row reads exactly this text
     * in the language the group was built with.
     */
    private static final String onLabels[] = {
    	"On",
    	"Allumé",
        "Disattiva",
        "CN"
      };    
    
    private static final String offLabels[] = {
    	"Off",
    	"Eteint",
        "Spento",
        "CN"
      };
    
    private static final String soundsVolumeLabels[] = {
    	"Sounds volume",
    	"Volume sons",
        "Volume audio",
        "CN"
      };    
    
    /**
     * Text of the first main menu line; commandAction compares the selected row with it to open
     * the device list.
     */
    private static final String whoInLabels[] = {
    	"Who's in?",
    	"Qui est là ?",
        "Vediamo chi c'è!",
        "CN"
      };
    
    /**
     * Main menu line that opens the settings form, or the license form when no license or trial is
     * valid.
     */
    private static final String parametersLabels[] = {
    	"Parameters",
    	"Paramètres",
        "Parametri",
        "CN"
      };    
    
    /**
     * Main menu line whose branch in commandAction opens nothing.
     */
    private static final String profileLabels[] = {
        "Profile",
        "Profil",
        "Profile",
        "CN"
      };

    /**
     * Title of the license form and a main menu option that opens it.
     */
    private static final String licenseLabels[] = {
        "License",
        "Licence",
        "License",
        "License",
    };

    private static final String trialLabels[] = {
        "Trial.",
        "Période d'essai.",
        "Trial.",
        "Trial.",
    };

    /**
     * Status text for an activated license, followed on the form by the end date.
     */
    private static final String activeLabels[] = {
        "Active...",
        "En cours...",
        "Active...",
        "Active...",
    };

    /**
     * Only status line of the license form when neither a license nor a trial is valid.
     */
    private static final String expiredLabels[] = {
        "Expired!",
        "Exprirée!",
        "Expired!",
        "Expired!",
    };

    
    private static final String expirationLabels[] = {
        "Expiration: ",
        "Expiration : ",
        "Expiration: ",
        "Expiration: ",
    };    

  
    
    /**
     * Heading of the activation form, followed by the value from ActivationManager.getKey.
     */
    private static final String buyKeyLabels[] = {
        "Buy an activation key on www.blinko.example.\n Your order number:\n",
        "Achetez une clé d'activation sur www.blinko.example.\nNuméro de commande:\n",
        "Acquista una chiave di attivazione su www.blinko.example.\nNumero d'ordine:\n",
        "CN",
      };
    
    private static final String insertKeyLabels[] = {
        "Insert the activation Key",
        "Insérer la clé d'activation",
        "Inserisci la chiave di attivazione",
        "CN",
      };
    
    /**
     * Shown when the key field is empty or its text cannot be read.
     */
    private static final String enterKeyLabels[] = {
        "Please, enter an activation key.",
        "Entrer une clé d'activation, svp.",
        "Please, enter an activation key.",
        "CN",
      };
    
    /**
     * Shown over the main menu after ActivationManager accepts the key.
     */
    private static final String premiumActivatedLabels[] = {
        "Blinko Premium activated. Congratulations! Restart the software Please.",
        "Blinko Premium activé. Félicitations. Merci de redémarrer l'application.",
        "Blinko Premium attivato. Complimenti! Restart the software Please.",
        "CN",
      };
    
    private static final String wrongKeyLabels[] = {
        "Wrong Activation Key.",
        "Clé d'activation invalide.",
        "Chiave di attivazione non valida.",
        "CN",
      };

    /**
     * On the device menu this sets pendingAction 2 and opens the message list; it is the one send
     * action not gated by the license check.
     */
    private static final String sendSmsLabels[] = {
        "Send SMS",
        "Envoi SMS",
        "IT", 
        "CN", 
      };

    /**
     * Sets pendingAction 1 when a license or trial is valid, otherwise opens the license form.
     */
    private static final String sendMessageLabels[] = {
        "Send message",
        "Envoi Message",
        "Messaggio…", 
        "CN", 
      };

    /**
     * Sets pendingAction 3, which sends the chosen text inside a vCard.
     */
    private static final String vcfMessageLabels[] = {
        "Message .vcf",
        "Message .vcf",
        "Messaggio .vcf", 
        "CN", 
      };
    
    /**
     * Sends a fixed vCard to the highlighted device through sendAppCard, without opening the
     * message list.
     */
    private static final String sendAppLabels[] = {
        "Send Blinko",
        "Parrainer",
        "Send Blinko",
        "CN", 
      };

    /**
     * Matches a device-menu branch that takes no action.
     */
    private static final String showProfileLabels[] = {
        "Show Profile",
        "Montrer Profil",
        "IT", 
        "CN", 
      };


    /**
     * Same text as deleteItemLabels; commandAction tells them apart only by screen, this one on
     * the device menu.
     */
    private static final String deleteLabels[] = {
        "Delete",
        "Supprimer",
        "Cancella", 
        "CN", 
      };

    private static final String deleteAllLabels[] = {
        "Delete all", 
        "Supprimer tous",
        "Cancella tutti", 
        "CN", 
      };    
    
    private static final String backLabels[] = {
        "Back", 
        "Retour",
        "Indietro", 
        "CN", 
      };
    
    /**
     * commandAction matches this and clearLogLabels on any screen and does nothing, before any of
     * the screen-specific branches after it.
     */
    private static final String showLogLabels[] = {
        "Show Log",
        "Affichage du journal",
        "Show Log",
        "CN", 
      };

    private static final String clearLogLabels[] = {
        "Clear Log",
        "nettoyer le journal",
        "clear log",
        "CN", 
      };

    /**
     * Soft key of the message menu while a message is being chosen for a device.
     */
    private static final String sendLabels[] = {
        "Send", 
        "Envoyer",
        "Invia", 
        "CN", 
      };

    /**
     * Message-menu action that opens a blank box for a new stored text.
     */
    private static final String newMessageLabels[] = {
        "New Message", 
        "Nouv. Message",
        "Nuovo messaggio", 
        "CN", 
      };

    private static final String deleteItemLabels[] = {
        "Delete", 
        "Supprimer",
        "Cancella", 
        "CN", 
      };

    /**
     * Row action and soft key that opens the stored text in the edit box.
     */
    private static final String changeLabels[] = {
        "Change", 
        "Modifier",
        "Modifica", 
        "CN", 
      };
    
    /**
     * Main menu line that opens the message menu in template mode 1.
     */
    private static final String templateLabels[] = {
        "Template Messages", 
        "Messages-types",
        "Messaggi tipo", 
        "CN", 
      };

    private static final String aboutLabels[] = {
        "About", 
        "A propos…",
        "Informazioni su…", 
        "CN", 
      };

    /**
     * Default text of warningAlert, shown by startApp when Bluetooth is unavailable.
     */
    private static final String btDisabledLabels[] = {
    	"Bluetooth is not enabled, please start Bluetooth in the Settings menu then restart Blinko",
    	"Bluetooth n'est pas activé. Veuillez l'activer et redémarrer Blinko",
    	"Bluetooth is not enabled, please start Bluetooth in the Settings menu then restart Blinko",
        "CN",
    };
    
    private static final String languageLabels[] = {
        "Language", 
        "Langue",
        "Lingua", 
        "CN", 
      };    
    
    /**
     * Shown on event 14, after which the cancel command stops working and the Bluetooth facade is
     * stopped.
     */
    private static final String securityErrorLabels[] = {
    	"Security error: Bluetooth connections not allowed. " +
    		"To adjust the application's security settings, please refer to the manual", 
    	"Erreur de sécurité: les connections Bluetooth ne sont pas authorisées. " +
    		"Veuillez consulter le guide de l'usager pour ajuster les paramètres de sécurité.",
    	"Security error: Bluetooth connections not allowed. " +
    		"To adjust the application's security settings, please refer to the manual", 
    	"CN", 
      };
    
    /**
     * Chosen by showSendResult when the send failed and was cancelled.
     */
    private static final String sendCancelledLabels[] = {
    	"Sending Cancelled", 
    	"Envoi annulé",
    	"Annullata", 
    	"CN", 
      };

    private static final String sendFailedLabels[] = {
    	"Sending Failed", 
    	"Echec de l'envoi",
    	"Invio non riuscito", 
    	"CN", 
      };
    
    private static final String sendSuccessLabels[] = {
    	"Sending Successful", 
    	"Envoi réussi",
    	"Inviato", 
    	"CN", 
      };    

    private static final String resourceErrorLabels[] = {
        "Error loading resources. The JAR is possibly corrupted. Please reinstall and contact support " +
        		"if the issue is not resolved.",
        "Erreur sur le chargement de resources. Le fichier JAR pourrait être corrompu. SVP réinstaller.",
        "IT",
        "CN", 
      };
    
    /**
     * Replaces the sending text once the user cancels.
     */
    private static final String cancellingLabels[] = {
        "Cancelling...",
        "Annulation...",
        "Annullare...",
        "CN", 
      };
    
    /**
     * Text of the alert that startApp shows when the clock check fails.
     */
    private static final String expiredVersionLabels[] = {
        "Expired version. Download the latest release at www.blinko.example?",
        "Version expirée. Téléchargez la dernière version sur www.blinko.example ?",
        "Versione scaduta. Vuoi scaricare l'ultima versione su www.blinko.example?",
        "RU",
        "CN",
      };

    private static final String sendingLabels[] = {
        "Sending…",
        "Envoi en cours…",
        "Invio in corso…",
        "CN", 
      };
    /**
     * Title of warningAlert.
     */
    private static final String warningLabels[] = {
        "Warning",
        "Avertissement",
        "Avviso",
        "CN", 
      };

    private static final String messageLabels[] = {
        "Message",
        "Message",
        "Messaggio",
        "CN", 
      };

    /**
     * Log menu entry that resets the notifier counters and redraws the statistics.
     */
    private static final String resetLabels[] = {
        "Reset", 
        "Réinitialiser",
        "Reimposta", 
        "CN", 
	};

	/**
	 * Prefix of the statistics line showing sent messages over the total.
	 */
	private static final String sentMessageLabels[] = {
		"Send message: ",
		"Envoi message : ",
		"Messaggi inviati: ",
		"CN",
	};

	private static final String sentVcfLabels[] = {
		"Send message .vcf: ",
		"Envoi contact : ",
		"Msg-contatto inviati: ",
		"CN",
	};
	
	/**
	 * Prefix of the elapsed-time statistics line.
	 */
	private static final String activityLabels[] = {
		"Activity: ",
		"Activité : ",
		"Attività: ",
		"CN",
	};
	
	private static final String detectedLabels[] = {
		"Detected: ",
		"Détectés :  ",
		"Rilevati:", 		
		"CN",
	};	
    
    /**
     * Main menu line that opens the statistics in the log menu.
     */
    private static final String statisticsLabels[] = {
        "Statistics",
        "Statistiques",
        "Statistiche",
        "CN", 
      };
    
    /**
     * Heading of both country groups; it is indexed by countryIndex rather than languageIndex, and
     * every entry has the same text.
     */
    private static final String countryLabels[] = {
        "Country",
        "Country",
        "Country",
        "Country", 
      };
    
    /**
     * Placed at position 0 of priceLabels, so it is the price row for country 0.
     */
    private static final String monthlyGbpLabels[] = {
        "1 month £1.50 SMS",
        "1 mois SMS 1,50£",
        "1 month £1.50 SMS",
        "1 month £1.50 SMS", 
      };
    
    /**
     * Placed at position 1 of priceLabels, so it is the price row for country 1.
     */
    private static final String monthlyEurLabels[] = {
        "1 month 1.50€ SMS",
        "1 mois SMS 1,50€",
        "1 month 1.50€ SMS",
        "1 month 1.50€ SMS", 
      };
    
    /**
     * In itemStateChanged this row opens the activation form.
     */
    private static final String buyOnlineLabels[] = {
        "Buy online",
        "Achat Web",
        "Buy online",
        "Buy online", 
      };
    
    /**
     * Title of the activation form and the last row of sendOptions, which also opens that form.
     */
    private static final String enterActivationLabels[] = {
        "Enter activation key",
        "Saisir clé d'activation",
        "Enter activation key",
        "Enter activation key", 
      };

    
      
    /**
     * 1 while templates are being edited, 2 while a message is being chosen for a device;
     * MessageListTask fills in template placeholders only in mode 2.
     */
    public int mode;

    /**
     * Shown instead of locked screens when neither a license nor a trial is valid; its text comes
     * from the activation status at the last buildUi.
     */
    public Form licenseForm;
    /**
     * Holds the order text, the value from ActivationManager.getKey and keyField.
     */
    public Form activationForm;
    /**
     * Shown at startup on first start; choosing a country there saves the settings at once.
     */
    public Form countryForm;

    /**
     * Numeric field of at most 20 characters.
     */
    public TextField keyField;
    /**
     * License options; itemStateChanged acts on a user selection by comparing the row's text.
     */
    public ChoiceGroup sendOptions;
    /**
     * countryGroup sits on the settings form and countryChoice on the country form; saveSettings
     * reads one or the other by its fromCountry flag.
     */
    public ChoiceGroup countryGroup;
    public ChoiceGroup countryChoice;

    /**
     * Created in startApp; trySend is given the country index.
     */
    public SmsSender smsSender;

    /**
     * Row 0 is on and row 1 off, as syncSettingsUi assumes.
     */
    public ChoiceGroup vibrateGroup;
    /**
     * Rows follow languageIndex order, so the selected index is stored directly.
     */
    public ChoiceGroup languageGroup;
    
    
    /**
     * Interactive gauge from 0 to 10; startApp and syncSettingsUi load it from the registry.
     */
    public Gauge volumeGauge;

    /**
     * Persistent store for options, devices, stored message texts and images, used here and by
     * both tasks.
     */
    public DeviceRegistry registry;
    public BluetoothFacade btFacade;

    /**
     * Shared notifier whose counters showStats prints and which case 4 of onEvent updates.
     */
    public Notifier notifier;

    /**
     * True from construction until a DeviceListTask run gets a device array from the registry;
     * while true that run does not try to keep the previous selection.
     */
    public volatile boolean loading;
    /**
     * Stored texts in row order; the menu may show them with placeholders filled, so edits and
     * deletes look the stored text up here by messageIndex.
     */
    public Vector messages;
    
 // user info
    public BluetoothDeviceInfo deviceInfo;
    
    /**
     * Set by loadUserInfo; MessageListTask passes these names, nickname and localName to
     * StringUtils.formatTemplate.
     */
    public String firstName;

    public String lastName;

    public String nickname;
    
    public String localName;
    
    /**
     * Recreated on every startApp, after the earlier one is closed.
     */
    public SoundPlayer soundPlayer;

    /**
     * Turned off when the player fails to open; gates play and start in onEvent.
     */
    public volatile boolean soundEnabled;
    
    /**
     * Loaded from the registry and set by saveSettings; gates vibrateIfEnabled.
     */
    public boolean vibrateOn;
    
    /**
     * Set on event 14; while true the cancel command on the sending alert matches no branch and
     * does nothing.
     */
    public volatile boolean blocked;

    /** Set once discovery is started, so a resumed start does not start it again. */
    public boolean discovering;
    
    /**
     * Both tasks run on the UI thread through Display.callSerially; deviceListTask rebuilds the
     * device list and messageListTask rebuilds the message list.
     */
    public DeviceListTask deviceListTask;
    /**
     * Queued by scheduleRefresh whenever the message list must be reloaded.
     */
    public MessageListTask messageListTask;

    /**
     * OK-type command on the settings and activation forms; its OK label is what the activation
     * branch of commandAction matches.
     */
    public Command confirmCommand;

    // keeps track of the device list
    public volatile BtDevice[] devices;
    /**
     * Device the send actions apply to; set by selectCurrentDevice and cleared by sendSelected
     * unless a new message is being written.
     */
    public volatile BtDevice selectedDevice;
    /**
     * Row index of selectedDevice in deviceMenu.
     */
    public volatile int selectedDeviceIndex;
    
    /**
     * Number of stored texts, set by MessageListTask from the registry.
     */
    public int messageCount;
    /**
     * Highlighted row of messageMenu and index into messages; MessageListTask reselects it after a
     * rebuild or resets it to 0.
     */
    public int messageIndex;
    /**
     * Displayed text of the current row; null after a delete, which makes saveMessageEdit do
     * nothing.
     */
    public String currentText;

    /**
     * Device-menu action waiting for a chosen message: 1 text file, 2 SMS, 3 vCard; sendSelected
     * acts on 1 and 3 and then resets it.
     */
    public int pendingAction;
    /**
     * Raised by saveNewMessage, lowered by deleteMessage, and reset to messageCount on each
     * MessageListTask run.
     */
    public int pendingCount;
    
    /**
     * Supplies device icons to DeviceListTask and builds the main menu canvas.
     */
    public IconResolver iconResolver;

    /**
     * True from openNewMessage until saveNewMessage, so sendSelected keeps the device and action
     * meanwhile.
     */
    public boolean selecting;
    /**
     * From registry.isFirstStart; makes startApp show the country form instead of the main menu.
     */
    public boolean showCountryForm;

    
    /**
     * Static accessor so MessageListTask can reach the private error table.
     */
    public static String[] getDbErrors() {
        return dbErrorLabels;
    }
    
    /**
     * Static read of the private languageIndex for MessageListTask.
     */
    public static int languageOf(final MainUI owner) {
        return owner.languageIndex;
    }

    /**
     * Order matters: the registry must exist before options are read, the two tasks and the empty
     * device array before buildUi queues DeviceListTask, and refreshStatus before buildUi because
     * the license form text depends on the activation status.
     */
    public MainUI() {
        countryIndex = 0;
        selectedDevice = null;
        messageCount = 0;
        pendingAction = 0;
        pendingCount = 0;
        selecting = false;
        showCountryForm = false;

        display = Display.getDisplay(this);
        screens = ScreenStack.getInstance();
        // The stack switches screens through this display.
        screens.display = display;
        // Registers this instance with the controller singleton.
        MainController.getInstance().mainUi = this;

        registry = new DeviceRegistry();
        btFacade = new BluetoothFacade();

        System.getProperty("microedition.platform").startsWith("Nokia6230");

        // Choosing mode is the starting mode.
        mode = 2;

        blocked = false;
        soundEnabled = true;
        notifier = Notifier.getInstance();
        // Empty rather than null, because DeviceListTask and the delete methods synchronize on
        // this array.
        devices = new BtDevice[0];
        loading = true;

        vibrateOn = registry.isVibrateOn();
        languageIndex = registry.getLanguage();
        countryIndex = registry.getCountry();
        showCountryForm = registry.isFirstStart();

        // Created before buildUi, whose queued tasks may read it.
        messages = new Vector();

        // refresh tasks for the device list and the message list
        deviceListTask = new DeviceListTask(this);
        messageListTask = new MessageListTask(this);

        ActivationManager.getInstance().refreshStatus();

        buildUi();
    }

    /**
     * Dispatches by screen and by label in the current language, or by command identity; only the
     * first matching branch runs. Every exception is swallowed, so a failing action leaves the
     * current screen as it is. The method holds this object's lock, so two calls never overlap.
     */
    public final synchronized void commandAction(Command command, Displayable screen) {
        try {
            if (command == null) {
                return;
            }

            // get label
            String label = command.getLabel();

            // The main menu's OK reads the selected row's text and compares it with the line
            // labels registered in buildUi.
            if (screen == mainMenu && label.equals(okLabels[languageIndex])) {
                // open the selected main menu entry
                String selected = mainMenu.getItemText(mainMenu.selectedIndex);

                // No text for the selected row means nothing opens.
                if (selected == null) {                	
                    return;
                }

                if (selected.equals(whoInLabels[languageIndex])) {
                    showScreen(deviceMenu);
                } else if (selected.equals(parametersLabels[languageIndex])) {
                    // Settings, statistics and templates open only with a valid license or trial;
                    // otherwise the license form appears.
                    if(!ActivationManager.getInstance().activated && !ActivationManager.getInstance().trialValid) {
                    	showScreen(licenseForm);
                    } else {
                    	showScreen(settingsForm);
                    }
                
                } else if (selected.equals(profileLabels[languageIndex])) {
                    // the profile entry has no screen
                } else if (selected.equals(statisticsLabels[languageIndex])) {
                	if(!ActivationManager.getInstance().activated && !ActivationManager.getInstance().trialValid) {
                    	showScreen(licenseForm);
                    } else {
		                // showStats fills the log menu before it is pushed.
		                showStats();
		                showScreen(logMenu);
                    }
                } else if (selected.equals(templateLabels[languageIndex])) {                	
                	if(!ActivationManager.getInstance().activated && !ActivationManager.getInstance().trialValid) {
                    	showScreen(licenseForm);
                    } else {                		
	                    // Template mode: rows show stored texts as they are, and the menu gets
	                    // Back, Change and Delete but no Send.
	                    mode = 1;               
	                    updateMessageMenu(false);
	
	                    // The refresh runs later on the UI thread, after this handler returns.
	                    scheduleRefresh();
	                    showScreen(messageMenu);
                    }
                    
                } 
            } else if (screen == mainMenu && label.equals(aboutLabels[languageIndex])) {
                showAbout();
            } else if (screen == mainMenu && label.equals(licenseLabels[languageIndex])) {
                // License option of the main menu's options group.
                showScreen(licenseForm);
                
            } else if (label.equals(showLogLabels[languageIndex]) || label.equals(clearLogLabels[languageIndex])) {
                // log commands have no action

            } else if (screen == logMenu && label.equals(backLabels[languageIndex])) {                
                screens.popScreen();
            } else if (screen == logMenu && label.equals(resetLabels[languageIndex])) {
                try {
                    // Counters reset, then the statistics are redrawn with the new values.
                    notifier.reset();
                    showStats();
                } catch (Exception ignore) {
                }
            } else if (screen == settingsForm && command == backCommand) {
                // saveSettings rebuilds every screen and shows the main menu; syncSettingsUi then
                // loads the new controls from the saved values.
                saveSettings(false);
                syncSettingsUi();
            } else if (screen == activationForm && label.equals(okLabels[languageIndex])) {
                if (!label.equals(okLabels[languageIndex])) {
                    return;
                }
                String licenseKey = null;
                try {
                    // A failing read leaves licenseKey null, which is handled like an empty key.
                    licenseKey = keyField.getString();
                } catch (Exception ignore) {
                }

                if ((licenseKey == null) || licenseKey.equals("")) {
                    // there should be a key passed
                    Alert alert = new Alert("Error", enterKeyLabels[languageIndex], null, AlertType.ERROR);
                    alert.setTimeout(2000);
                    screens.showAlert(alert);
                } else if (ActivationManager.getInstance().activate(licenseKey)) {
                    // The accepted key is confirmed over the main menu.
                    Alert alert = new Alert("Premium", premiumActivatedLabels[languageIndex], null, AlertType.CONFIRMATION);
                    screens.pushScreen(mainMenu, alert);
                } else {
                	Alert alert = new Alert("Error", wrongKeyLabels[languageIndex], null, AlertType.ERROR);
                    screens.showAlert(alert);
                }
            } else if (screen == licenseForm && (command == backCommand)) {
                // Back from the license form shows the main menu directly rather than popping the
                // stack.
                showScreen(mainMenu);
			} else if (screen == deviceMenu) {
				// Set by the send actions to open the message list for choosing.
				boolean sendFile = false;

				if (label.equals(sendMessageLabels[languageIndex])) {
					if(!ActivationManager.getInstance().activated && !ActivationManager.getInstance().trialValid) {
	                	showScreen(licenseForm);
	                } else {
	                	pendingAction = 1;
	                	sendFile = true;	
	                }
				} else if (label.equals(sendSmsLabels[languageIndex])) {
					pendingAction = 2;
					sendFile = true;
				} else if (label.equals(vcfMessageLabels[languageIndex])) {
					if(!ActivationManager.getInstance().activated && !ActivationManager.getInstance().trialValid) {
	                	showScreen(licenseForm);
	                } else {
	                	pendingAction = 3;
	                	sendFile = true;
	                }
				} else if (label.equals(deleteLabels[languageIndex])) {
					// Deletes the highlighted device, or all of them when only one is listed.
					deleteCurrentDevice();
				} else if (label.equals(backLabels[languageIndex])) {
					screens.popScreen();
				} else if (label.equals(showProfileLabels[languageIndex])) {
				} else if (label.equals(deleteAllLabels[languageIndex])) {
					deleteAllDevices();
				} else if (label.equals(sendAppLabels[languageIndex])) {
					sendAppCard();
				}

				// choose the message to send to the device
				if (sendFile) {
					// Choosing mode: MessageListTask fills placeholders for the selected device
					// and the menu gets Send, Back, Change and Delete.
					mode = 2;										
					updateMessageMenu(true);
					
					scheduleRefresh();
			        showScreen(messageMenu);
				}
			} else if (screen == messageMenu && label.equals(selectLabels[languageIndex])) {
                // Each message-menu action first copies the highlighted row into messageIndex and
                // currentText.
                syncSelectedMessage();
            } else if (screen == messageMenu && label.equals(sendLabels[languageIndex])) {
                syncSelectedMessage();
                // sendSelected uses the pendingAction set from the device menu.
                sendSelected();
            } else if (screen == messageMenu && label.equals(changeLabels[languageIndex])) {
                syncSelectedMessage();
                openMessage(messageMenu);
            } else if (screen == messageMenu && label.equals(deleteItemLabels[languageIndex])) {
                syncSelectedMessage();
                // deleteMessage removes the row at once; the queued refresh then reloads from the
                // registry.
                deleteMessage(messageMenu, messageIndex);
                scheduleRefresh();
            } else if (screen == messageMenu && label.equals(newMessageLabels[languageIndex])) {
                // openNewMessage sets selecting; the sync after it copies the row highlighted when
                // the box opened.
                openNewMessage();
                syncSelectedMessage();
            } else if (screen == messageMenu && label.equals(backLabels[languageIndex])) {
                // Back leaves choosing mode and restores the template-mode menu group before
                // leaving.
                mode = 1;               
                updateMessageMenu(false);
                
                screens.popScreen();
            } else if (screen == messageBox && command == backCommand) {
                screens.popScreen();
            } else if (screen == messageBox && command == okCommand) {
                // The new text is stored and the list reload queued before returning.
                saveNewMessage();
                scheduleRefresh();
                screens.popScreen();
            } else if (screen == editBox && command == backCommand) {
                screens.popScreen();
            } else if (screen == editBox && command == editOkCommand) {
                // Replaces the stored text at messageIndex with the edited text.
                saveMessageEdit();
                scheduleRefresh();
                screens.popScreen();
            } else if (screen == activationForm && (command == backCommand)) {
                // Back from the activation form returns to the license form.
                showScreen(licenseForm);
            } else if (command == cancelCommand && !blocked) {
                // Cancel on the sending alert; skipped once blocked is set.
                btFacade.cancelSending();
                // Alert text changes while the facade cancels the transfer.
                sendingAlert.setString(cancellingLabels[languageIndex]);

            } else if ((command == showLogCommand) || (command == selectCommand)) {
				// no action
			} else if (command == exitCommand) {
                destroyApp(true);
            } else if (label != null && label.equals(exitLabels[languageIndex])) {
                destroyApp(true);            
            } else if (command == backCommand) {
                screens.popScreen();
            } else if (label.equals("Download")) {            	
            	WebLauncher launcher = new WebLauncher();
            	launcher.openSite(this);
            	destroyApp(true);
            	return;
            }
        } catch (Exception ignore) {
        }
    }
    
    /**
     * Stops use after the clock check fails: the alert never times out and offers only Download
     * and Exit, both handled by commandAction. The main menu is pushed first so the alert has a
     * screen under it.
     */
    public final void showExpiredAlert() {
        Alert alert = new Alert("Error", expiredVersionLabels[languageIndex], null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        
        Command dll = new Command("Download", Command.OK, 1);
        Command ex = new Command(exitLabels[languageIndex], Command.EXIT, 1);
        alert.addCommand(dll);
        alert.addCommand(ex);
        alert.setCommandListener(this);
        
        screens.pushScreen(mainMenu);
        screens.pushScreen(mainMenu, alert);
	}

    /**
     * Used by DeviceListTask; iconResolver must exist, which buildUi ensures before queuing that
     * task.
     */
    public final Image iconFor(BtDevice device) {
        return iconResolver.iconFor(device);
    }

    public final Image iconForState(boolean paired, int state) {
        return iconResolver.iconForState(paired, state);
    }

	/**
	 * Does nothing while an alert is current, so an alert on screen is never replaced; for
	 * example, opening the edit box during a send is ignored. MenuCanvas screens are repainted
	 * after the push so their rows show.
	 */
	public final void showScreen(Displayable another) {
        Displayable current = display.getCurrent();

        if (current instanceof Alert) {
            return;
        }

        screens.pushScreen(another);

        if (another instanceof MenuCanvas) {
            ((MenuCanvas) another).repaint();
        }
    }

    /**
     * Queues MessageListTask on the UI thread; it runs after the current event handling returns,
     * so it sees every field the handler sets, before or after this call.
     */
    public final void scheduleRefresh() {
        display.callSerially(messageListTask);
    }

    /**
     * Removes the highlighted device from the registry by address, moves the highlight one row up
     * (row 0 stays) and queues a rebuild; with rows 0 to 3 and row 2 highlighted, row 1 ends
     * highlighted. With a single device it defers to deleteAllDevices.
     */
    public final void deleteCurrentDevice() {
		synchronized (devices) {
			if (devices.length == 1) {
				deleteAllDevices();
				return;
			}

			int selected = deviceMenu.selectedIndex;
			String address = devices[selected].getAddress();

			try {
				// Removal failures are ignored and the list is reloaded anyway.
				registry.removeDevice(address);
			} catch (RuntimeException ignore) {
			} catch (Exception ignore) {
			}

			try {
				devices = registry.getAllDevices();
			} catch (Exception ignore) {
			}

			if (devices.length > 0) {
				if (selected == 0) {
					selected = 0;
				} else if (selected > 0) {
					selected--;
				}

				// selectedIndex is read back after setting it, so the stored index is the one the
				// menu holds.
				deviceMenu.setSelected(selected, true);
				selected = deviceMenu.selectedIndex;

				if (devices[selected] != null) {
					selectedDeviceIndex = selected;
					selectedDevice = devices[selected];
				}
			} else {
				// Nothing left: the selection is cleared.
				selectedDeviceIndex = 0;
				selectedDevice = null;
			}

			// The rebuild is queued while the lock is held but runs later on the UI thread.
			display.callSerially(deviceListTask);
		}
	}

	/**
	 * Removes every device the registry holds and queues a rebuild; a failure stops the loop, but
	 * the rebuild is still queued.
	 */
	private void deleteAllDevices() {
		try {
			synchronized (devices) {
				// The registry's devices, the unlisted ones without a name among them.
				BtDevice[] all = registry.getAllDevices();
				// Each device is removed by its address.
				for (int i = 0; i < all.length; i++) {
					registry.removeDevice(all[i].getAddress());
				}
			}
		} catch (Exception ignore) {
		}

		// Queued after the lock is released.
		display.callSerially(deviceListTask);
	}

	/**
	 * Saves the settings controls and rebuilds the whole interface so every label follows the
	 * chosen language, then shows the main menu. fromCountry picks countryChoice, from the
	 * first-start form, over countryGroup on the settings form.
	 */
	private void saveSettings(boolean fromCountry) {
        //save volume
        soundPlayer.setVolume(volumeGauge.getValue());
        int vibrate = vibrateGroup.getSelectedIndex();
        String vibrateStr = vibrateGroup.getString(vibrate);
        // Read before languageIndex changes, because the rows were built in the old language.
        // Example: built in French with "Allumé" selected and English now chosen, comparing with
        // onLabels[1] matches, while comparing with onLabels[0], "On", would not.
        vibrateOn = vibrateStr.equals(onLabels[languageIndex]);
        languageIndex = languageGroup.getSelectedIndex();
        countryIndex = fromCountry ? countryChoice.getSelectedIndex() : countryGroup.getSelectedIndex();
        // All four values are stored in one call before buildUi reads them back.
        registry.saveOptions(volumeGauge.getValue(), vibrateOn, languageIndex, countryIndex);
        scheduleRefresh();
        // Old screens and commands are discarded here; showScreen then pushes the new main menu.
        buildUi();
        showScreen(mainMenu);
    }
    
	/**
	 * Stores the new message box text and resets messageIndex so the first row is highlighted
	 * after the refresh; a null text leaves the rest unchanged. It also ends the selecting state.
	 */
	public final void saveNewMessage() {
		selecting = false;
		currentText = messageBox.getString();

		if (currentText == null) {
			return;
		}

		try {
			registry.addName(currentText);
		} catch (Exception ignore) {
		}

		messageIndex = 0;
		pendingCount++;
	}

	/**
	 * Replaces, in the registry, the stored text at messageIndex with the edit box text; the
	 * lookup uses the raw messages vector, so it matches stored text even when the row shows
	 * filled placeholders. Does nothing when currentText is null, as after a delete.
	 */
	public final void saveMessageEdit() {
		if (currentText == null) {
			return;
		}

		String newText = null;

		try {
			newText = editBox.getString();
			registry.replaceName((String) messages.elementAt(
					messageIndex), newText);
			currentText = newText;
		} catch (Exception ignore) {
		}
	}

    /**
     * With an empty menu the previous index and text are kept; a missing row text becomes an empty
     * string.
     */
    public final void syncSelectedMessage() {
        if (messageMenu.getItemCount() > 0) {
            messageIndex = messageMenu.selectedIndex;
            currentText = messageMenu.getItemText(messageIndex);

            if (currentText == null) {
                currentText = "";
            }
        }
    }

    /**
     * Copies the highlighted device row into selectedDevice; an out-of-range index or a null entry
     * keeps the previous device. It locks deviceMenu, not devices.
     */
    public final void selectCurrentDevice() {
        if (deviceMenu == null) {
            return;
        }

		synchronized (deviceMenu) {
			if (deviceMenu.getItemCount() < 1) {
				return;
			}

			selectedDeviceIndex = deviceMenu.selectedIndex;

			if ((selectedDeviceIndex >= 0)
					&& (selectedDeviceIndex < devices.length)) {
				if (devices[selectedDeviceIndex] != null) {
					selectedDevice = devices[selectedDeviceIndex];
				}
			}
		}
	}

	/**
	 * Sends the highlighted row's displayed text, so in choosing mode the placeholders are already
	 * filled for the device. Action 1 sends the text as a file and action 3 as the name line of a
	 * vCard 2.1 file; both show the sending alert. Unless a new message is being written, the
	 * device and action are cleared afterwards.
	 */
	public final void sendSelected() {
		selectCurrentDevice();

		String text = messageMenu.getItemText(messageIndex);

		if (pendingAction == 1) {
			btFacade.sendFile(selectedDevice, text);
			showSending();
		} else if (pendingAction == 3) {
			StringBuffer content = new StringBuffer();
			String fileName = "A_blinko.vcf";

			// vCard lines end in CRLF.
			content.append("BEGIN:VCARD\r\n");
			content.append("VERSION:2.1\r\n");
			content.append("N:");
			content.append(text);
			content.append("\r\n");
			content.append("END:VCARD\r\n");

			btFacade.sendFileAs(selectedDevice, fileName, content.toString());
			showSending();
		}

		if (!selecting) {
			selectedDevice = null;
			pendingAction = 0;
		}
	}

	/**
	 * Sends a fixed vCard with a name line and a URL line to the highlighted device and shows the
	 * sending alert; unlike sendSelected it leaves selectedDevice set.
	 */
	public final void sendAppCard() {
		selectCurrentDevice();

		StringBuffer content = new StringBuffer();
		String fileName = "blinko.vcf";

		content.append("BEGIN:VCARD\r\n");
		content.append("VERSION:2.1\r\n");
		content.append("N:Download Blinko!");
		content.append("\r\n");
		content.append("URL:http://wap.blinko.example\r\n");
		content.append("END:VCARD\r\n");
		btFacade.sendFileAs(selectedDevice, fileName, content.toString());
		showSending();
	}

    /**
     * Removes the message; messageIndex indexes the raw message vector.
     */
    public final void deleteMessage(MenuCanvas menu, int index) {
        // The stored text is looked up by messageIndex; the count drops only if the removal
        // succeeds, while the row is removed either way.
        try {
            String text = (String) messages.elementAt(messageIndex);
            registry.removeName(text);
            pendingCount--;
        } catch (Exception ignore) {
        }
        // A null currentText makes a later saveMessageEdit do nothing until a row is opened again.
        currentText = null;
        menu.removeItem(index);
    }

    /**
     * Marks a new message in progress so sendSelected keeps the device and action, then opens a
     * blank box.
     */
    public final void openNewMessage() {
        selecting = true;
        messageBox.setString("");
        showScreen(messageBox);
    }

    /**
     * The edit box gets the stored text from messages rather than the displayed row, so
     * placeholders stay editable; currentText keeps the displayed text.
     */
    public final void openMessage(MenuCanvas select) {
        messageIndex = select.selectedIndex;
        currentText = select.getItemText(messageIndex);

        if (currentText == null) {
            currentText = "";
        }

        String value = (String) messages.elementAt(messageIndex);
        editBox.setString(value);
        showScreen(editBox);
    }

    /**
     * Highlights the row whose device has the given address; a null or empty address, as
     * DeviceListTask passes when nothing was selected, does nothing, as does an address with no
     * match.
     */
    public final void selectDeviceByAddress(String address) {
        if ((address == null) || address.equals("")) {
            return;
        }

        // The device array holds the listed devices in row order, as rebuildList leaves it.
        for (int i = 0; i < deviceMenu.getItemCount(); i++) {
            String specimen = devices[i].getAddress();

            if (address.equals(specimen)) {
                deviceMenu.setSelected(i, true);

                return;
            }
        }
    }

    /**
     * Rebuilds menu group "002", which messageMenu uses. Choosing mode gets soft keys Send and
     * Back and row actions Change and Delete; template mode gets Back and Change with Delete as
     * the only row action. The row actions bind to code 13, the code MessageListTask gives every
     * message row.
     */
    private void updateMessageMenu(final boolean choosing) {
        MenuRegistry menus = MenuRegistry.getInstance();
        menus.removeGroup("002");

        MenuGroup secondary = null;
        LineDef var = null;

        if (choosing) {
        	secondary = new MenuGroup("002", "Blinko", 1);
            secondary.addEntry(new LabeledValue(sendLabels[languageIndex], 103));
            secondary.addEntry(new LabeledValue(backLabels[languageIndex], 102));
            
            secondary.addEntry(new MenuDefinition("Opt3", "002", "01", 13, newMessageLabels[languageIndex]));
            var = new LineDef("002", "01", 13, "");
            menus.removeBinding(var);
                        
            var.addAction(new MenuDefinition("Opt1", "002", "01", 13, changeLabels[languageIndex]));
            var.addAction(new MenuDefinition("Opt2", "002", "01", 13, deleteItemLabels[languageIndex]));
        } else {        	
        	secondary = new MenuGroup("002", "Blinko", 1);
        	secondary.addEntry(new LabeledValue(backLabels[languageIndex], 102));
            secondary.addEntry(new LabeledValue(changeLabels[languageIndex], 103));
            
            secondary.addEntry(new MenuDefinition("Opt3", "002", "01", 13, newMessageLabels[languageIndex]));
            var = new LineDef("002", "01", 13, "");
            menus.removeBinding(var);
         
            var.addAction(new MenuDefinition("Opt2", "002", "01", 13, deleteItemLabels[languageIndex]));
        }
        
        // The old group and binding are removed again just before the new ones are registered.
        menus.removeGroup("002");
        menus.removeBinding(var);
        
        menus.addGroup(secondary);
        menus.addBinding(var);
    }

    /**
     * Builds the device-row action lists in the current language; buildUi attaches them by device
     * row code.
     */
    private void initItemLists() {
        deleteOptions = new String[] { deleteLabels[languageIndex], deleteAllLabels[languageIndex] };
        messageOptions = new String[] { sendMessageLabels[languageIndex],
        		vcfMessageLabels[languageIndex],
					deleteLabels[languageIndex], deleteAllLabels[languageIndex],
					sendAppLabels[languageIndex] };
        deleteConfirmOptions = new String[] { deleteLabels[languageIndex],
        		deleteAllLabels[languageIndex] };
        confirmOptions = new String[] { sendMessageLabels[languageIndex],
        		vcfMessageLabels[languageIndex], deleteLabels[languageIndex],
					deleteAllLabels[languageIndex] };
    }

    /**
     * Recreates every form, alert, command and menu in the current language and registers menu
     * groups "000", "001", "002" and "003". Called from the constructor and saveSettings; the
     * screen stack and menu registry are cleared first, so earlier screens and commands drop out.
     */
    public final void buildUi() {
        initItemLists();

        screens.clear();

        // Blank lines used as spacers between settings sections.
        StringItem img0 = new StringItem("", "\n");
        StringItem img1 = new StringItem("", "\n");
        StringItem img2 = new StringItem("", "\n");
        
        // Starts at 0; startApp and syncSettingsUi load the saved volume.
        volumeGauge = new Gauge("", true, 10, 0);
        volumeGauge.setLayout(Item.LAYOUT_2 | Item.LAYOUT_VSHRINK);
        
        vibrateGroup = new ChoiceGroup("", Choice.EXCLUSIVE);
        vibrateGroup.setLayout(Item.LAYOUT_2 | Item.LAYOUT_VSHRINK);        
        vibrateGroup.append(onLabels[languageIndex], null);
        vibrateGroup.append(offLabels[languageIndex], null);

        // settings menu
        settingsForm = new Form("Blinko");

        settingsForm.append(registry.getImage("17"));
        StringItem item1 = new StringItem("", soundsVolumeLabels[languageIndex]);
        settingsForm.append(item1);
        settingsForm.append(volumeGauge);
        settingsForm.append(img0);
        settingsForm.append(registry.getImage("18"));
        settingsForm.append(vibrateLabels[languageIndex]);
        settingsForm.append(vibrateGroup);
        settingsForm.append(img1);
        
        languageGroup = new ChoiceGroup("", Choice.EXCLUSIVE);
        languageGroup.setLayout(Item.LAYOUT_2 | Item.LAYOUT_VSHRINK);
        languageGroup.append("English", registry.getImage("20"));
        languageGroup.append("Français", registry.getImage("21"));
        languageGroup.append("Italiano", registry.getImage("22"));
        // Highlight follows the saved language.
        languageGroup.setSelectedIndex(languageIndex, true);

        settingsForm.append(languageLabels[languageIndex]);
        settingsForm.append(languageGroup);
        settingsForm.append(img2);

        // select country form
        countryGroup = new ChoiceGroup("", Choice.EXCLUSIVE);
        countryGroup.setLayout(Item.LAYOUT_2 | Item.LAYOUT_VSHRINK);
        countryGroup.append("UK", registry.getImage("20"));
        countryGroup.append("France", registry.getImage("21"));
        countryGroup.append("Other", null);
        // Highlight follows the saved country.
        countryGroup.setSelectedIndex(countryIndex, true);
        settingsForm.append(countryLabels[countryIndex]);
        settingsForm.append(countryGroup);
              
        // Status lines depend on ActivationManager at the time of this call.
        licenseForm = new Form(licenseLabels[languageIndex]);
        
        // Check if activated or if trial, otherwise show expired message
        if(ActivationManager.getInstance().activated) {
        	Calendar activationExpiry = ActivationManager.getInstance().getLicenseEnd();
        	int day = activationExpiry.get(Calendar.DAY_OF_MONTH);
        	// Calendar.MONTH counts from 0, so 1 is added.
        	int month = activationExpiry.get(Calendar.MONTH) + 1;
        	int year = activationExpiry.get(Calendar.YEAR);
        	
        	this.licenseForm.append(licenseLabels[languageIndex] + " " + activeLabels[languageIndex] + "\n");
        	
        	// The date reads year.day.month, or day.month.year when languageIndex is 1.
        	String date = year + "." + day + "." + month;
        	
        	if(languageIndex == 1) {
        		date = day + "." + month + "." + year;
        	}
        	
        	this.licenseForm.append(expirationLabels[languageIndex] + date + "\n");
        } else if(ActivationManager.getInstance().trialValid) {
        	Calendar activationExpiry = ActivationManager.getInstance().getTrialEnd();
        	int day = activationExpiry.get(Calendar.DAY_OF_MONTH);
        	int month = activationExpiry.get(Calendar.MONTH) + 1;
        	int year = activationExpiry.get(Calendar.YEAR);
        	
        	this.licenseForm.append(licenseLabels[languageIndex] + " " + trialLabels[languageIndex] + "\n");
        	
        	String date = year + "." + day + "." + month;
        	
        	if(languageIndex == 1) {
        		date = day + "." + month + "." + year;
        	}
        	
        	this.licenseForm.append(expirationLabels[languageIndex] + date + "\n");
        } else {
        	// Showing "expired"
        	this.licenseForm.append(expiredLabels[languageIndex] + "\n");
        }
        
        // options: either UK price or France price or Other Country
    	String[] priceLabels = { monthlyGbpLabels[languageIndex],  monthlyEurLabels[languageIndex]};
    	// Rows: the price line for countries 0 and 1, then buy online and enter key. Example:
    	// country 1 gives the euro price, buy online and enter key; country 2 gives only the last
    	// two.
    	sendOptions = new ChoiceGroup("", Choice.EXCLUSIVE);
    	sendOptions.setFitPolicy(Choice.TEXT_WRAP_ON);
    	sendOptions.setLayout(Item.LAYOUT_2 | Item.LAYOUT_VSHRINK);        
        if(countryIndex != 2) {
        	sendOptions.append(priceLabels[countryIndex], null);
        }
        sendOptions.append(buyOnlineLabels[languageIndex], null);
        sendOptions.append(enterActivationLabels[languageIndex], null);
        // MIDP does not report this programmatic selection to itemStateChanged, so nothing fires
        // at build time.
        sendOptions.setSelectedIndex(0, true);
        
        licenseForm.append(sendOptions);                
        
        activationForm = new Form(enterActivationLabels[languageIndex]);        
        activationForm.append(buyKeyLabels[languageIndex] + "\n");
        activationForm.append(ActivationManager.getInstance().getKey() + "\n");

        // Numeric key of at most 20 characters.
        keyField = new TextField(insertKeyLabels[languageIndex], "", 20, TextField.NUMERIC);
        activationForm.append(keyField);
 
        // country selection form, shown at startup when enabled in the registry
        countryForm = new Form("Blinko");        
        countryChoice = new ChoiceGroup("", Choice.EXCLUSIVE);
        countryChoice.setLayout(Item.LAYOUT_2 | Item.LAYOUT_VSHRINK);
        countryChoice.append("UK", registry.getImage("20"));
        countryChoice.append("France", registry.getImage("21"));
        countryChoice.append("Other", null);
        countryChoice.setSelectedIndex(countryIndex, true);
        countryForm.append(countryLabels[countryIndex]);
        countryForm.append(countryChoice);
               
        // Both boxes take up to 100 characters with no input constraint.
        messageBox = new TextBox("Blinko", null, 100, 0);
        editBox = new TextBox("Blinko", null, 100, 0);
        sendingAlert = new Alert(messageLabels[languageIndex], sendingLabels[languageIndex], null, AlertType.INFO);
        // Indefinite, non-interactive and unlabeled, as MIDP requires of an alert indicator;
        // showSending still guards setIndicator.
        sendingGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);

        // The id string ties each canvas to the menu group with the same id.
        deviceMenu = new MenuCanvas(false, "001");
        deviceMenu.setTitle("Blinko");

        messageMenu = new MenuCanvas(true, "002");
        messageMenu.setTitle("Blinko");

        logMenu = new MenuCanvas(true, "003");
        logMenu.setTitle("Blinko");
                
        warningAlert = new Alert(warningLabels[languageIndex]);

        // Exit, Cancel and Back are CANCEL-type commands.
        exitCommand = new Command(exitLabels[languageIndex], Command.CANCEL, 1);
        editOkCommand = new Command(okLabels[languageIndex], Command.SCREEN, 1);
        selectCommand = new Command(labels[languageIndex], Command.SCREEN, 1);
        okCommand = new Command(okLabels[languageIndex], Command.SCREEN, 1);
        cancelCommand = new Command(cancelLabels[languageIndex], Command.CANCEL, 1);
        showLogCommand = new Command(showLogLabels[languageIndex], Command.SCREEN, 1);
        backCommand = new Command(backLabels[languageIndex], Command.CANCEL, 1);
        confirmCommand = new Command(okLabels[languageIndex], Command.OK, 1);

        settingsForm.setCommandListener(this);
        messageBox.setCommandListener(this);
        editBox.setCommandListener(this);
        // MenuCanvas screens report commands through this field rather than through
        // setCommandListener.
        deviceMenu.listener = this;
        messageMenu.listener = this;
        warningAlert.setCommandListener(this);
        logMenu.listener = this;
        licenseForm.setCommandListener(this);
        countryForm.setCommandListener(this);
        // Item changes on the license and country forms go to itemStateChanged.
        licenseForm.setItemStateListener(this);
        countryForm.setItemStateListener(this);
        activationForm.setCommandListener(this);        

        settingsForm.addCommand(backCommand);
        messageBox.addCommand(okCommand);
        messageBox.addCommand(backCommand);
        editBox.addCommand(editOkCommand);
        editBox.addCommand(backCommand);
        settingsForm.addCommand(this.confirmCommand);

        warningAlert.setType(AlertType.ERROR);
        warningAlert.setTimeout(Alert.FOREVER);
        warningAlert.setString(btDisabledLabels[languageIndex]);
        // The exit command on this alert is handled by commandAction's exitCommand branch.
        warningAlert.addCommand(exitCommand);

        licenseForm.addCommand(backCommand);
        activationForm.addCommand(backCommand);
        activationForm.addCommand(confirmCommand);
        
        MenuRegistry menus = MenuRegistry.getInstance();
        // Emptied so the groups below replace those of any earlier build.
        menus.clear();

        // Submenu 00
        MenuGroup groupZero = new MenuGroup("000", "Blinko", 1);

        // Soft keys; 102 goes with exit or back and 103 with OK, send or change in every group
        // here.
        groupZero.addEntry(new LabeledValue(exitLabels[languageIndex], 102));
        groupZero.addEntry(new LabeledValue(okLabels[languageIndex], 103));

        // Options reached from the main menu, matched by label in commandAction.
        groupZero.addEntry(new MenuDefinition("Option00", "000", licenseLabels[languageIndex]));
        groupZero.addEntry(new MenuDefinition("Option01", "000", aboutLabels[languageIndex]));

        // main menu lines
        LineDef line0 = new LineDef("000", "Line1", 12,
        		whoInLabels[languageIndex], "15", null, null); // devices
        // Main menu lines carry code 12 and these labels, which commandAction compares with the
        // selected row.
        LineDef line1 = new LineDef("000", "Line2", 12,
        		parametersLabels[languageIndex], "16", null, null); // options
        LineDef line2 = new LineDef("000", "Line3", 12,
        		statisticsLabels[languageIndex], "24", null, null); // statistics
        LineDef line3 = new LineDef("000", "Line4", 12,
        		templateLabels[languageIndex], "25", null, null); // templates

        menus.addGroup(groupZero);

        menus.addBinding(line0);
        menus.addBinding(line1);
        menus.addBinding(line2);
        menus.addBinding(line3);

        // Submenu 01
        MenuGroup group1 = new MenuGroup("001", "Blinko", 1);

        // Back is the device list's only soft key.
        group1.addEntry(new LabeledValue(backLabels[languageIndex], 102));

        // Codes 11, 15, 17 and 16 match those DeviceListTask gives device rows (unpaired in state
        // 0, unpaired otherwise, paired in state 0, paired otherwise), so each row gets the
        // actions added to its line.
        LineDef[] lines = new LineDef[] { new LineDef("001", "Option00", 12, ""),
				new LineDef("001", "Option01", 11, ""),
				new LineDef("001", "Option02", 15, ""),
				new LineDef("001", "Option03", 17, ""),
				new LineDef("001", "Option04", 16, "") };

        int i = 0;

        for (i = 0; i < deleteOptions.length; i++) {
            // Unpaired rows in state 0 offer delete and delete all.
            lines[1].addAction(new MenuDefinition(Integer.toString(i), "001", "", 11,
                    deleteOptions[i]));
        }

        for (i = 0; i < messageOptions.length; i++) {
            // Unpaired rows in other states offer the send, delete and app-card actions.
            lines[2].addAction(new MenuDefinition(Integer.toString(i), "001", "", 15,
            		messageOptions[i]));
        }

        for (i = 0; i < deleteConfirmOptions.length; i++) {
            // Paired rows in state 0 offer delete and delete all.
            lines[3].addAction(new MenuDefinition(Integer.toString(i), "001", "", 17,
            		deleteConfirmOptions[i]));
        }

        for (i = 0; i < confirmOptions.length; i++) {
            // Takes the first four entries of messageOptions, the same texts as confirmOptions.
            lines[4].addAction(new MenuDefinition(Integer.toString(i), "001", "", 16,
            		messageOptions[i]));
        }

        for (i = 0; i < lines.length; i++) {
            menus.addBinding(lines[i]);
        }

        menus.addGroup(group1);
        // Registers the template-mode message group.
        updateMessageMenu(false);
        // The device list task reads the icons, so the resolver is made before it is queued.
        iconResolver = new IconResolver(registry);
        // Queues the first device list build.
        this.display.callSerially(this.deviceListTask);

        // Submenu 03
        MenuGroup lg = new MenuGroup("003", "Blinko", 1);
        // Log menu: Back and the counter reset.
        lg.addEntry(new LabeledValue(backLabels[languageIndex], 102));
        lg.addEntry(new MenuDefinition("Option05", "003", resetLabels[languageIndex]));

        menus.addGroup(lg);

        // Main menu canvas built from group "000" once its lines are registered.
        mainMenu = iconResolver.createMenu("000", false);
        mainMenu.listener = this;

        // Loads the new settings controls from the saved values.
        syncSettingsUi();
    }

    /**
     * Releases the screen while paused; startApp shows a screen again on resume.
     */
    public final void pauseApp() {
        Display.getDisplay(this).setCurrent(null);
    }

	/**
	 * Closes the registry, stops Bluetooth and closes the player; a failure skips the remaining
	 * steps, but notifyDestroyed is still called.
	 */
	public final void destroyApp(final boolean unconditional) {
		try {
			registry.closeAll();
			btFacade.stop();
			soundPlayer.close();
		} catch (Exception ignore) {
		}

		notifyDestroyed();
	}

    /**
     * send true gives success; false gives failure, or cancelled when cancelled is true.
     */
    public final void showSendResult(boolean send, final boolean cancelled) {
        String string;
        AlertType type;

        if (send) {
            string = sendSuccessLabels[languageIndex];
            type = AlertType.CONFIRMATION;
        } else if (!cancelled) {
            string = sendFailedLabels[languageIndex];
            type = AlertType.ERROR;
        } else {
            string = sendCancelledLabels[languageIndex];
            type = AlertType.CONFIRMATION;
        }

        sendingAlert.setType(type);
        sendingAlert.setIndicator(null);
        sendingAlert.setString(string);
        // With its only command removed and a null listener, the alert falls back to its default
        // dismissal.
        sendingAlert.removeCommand(cancelCommand);
        sendingAlert.setCommandListener(null);
        sendingAlert.setTimeout(1000);
        // Pushed with deviceMenu as the screen passed along.
        screens.pushScreen(deviceMenu, sendingAlert);
    }

    /**
     * Shows warningAlert with the given text; it never times out and offers only Exit.
     */
    private void showError(String errorText) {
        warningAlert.setString(errorText);
        screens.pushScreen(mainMenu);
        screens.pushScreen(mainMenu, warningAlert);
    }

    /**
     * Resets the shared alert to its progress form, whatever result it last showed.
     */
    public final void showSending() {
        sendingAlert.setString(sendingLabels[languageIndex]);
        sendingAlert.setType(AlertType.INFO);
        sendingAlert.setTimeout(Alert.FOREVER);
        try {
            // A host that refuses the gauge gets the alert without it.
            sendingAlert.setIndicator(sendingGauge);
        } catch (IllegalArgumentException e) {
            // A host that refuses the gauge gets the alert without it.
        }
        // With a command added the alert loses its default dismiss command, so it stays until
        // replaced.
        sendingAlert.addCommand(cancelCommand);
        sendingAlert.setCommandListener(this);
        this.screens.showAlert(sendingAlert);
    }

    /**
     * Checks run in order: expiry, then Bluetooth, then which first screen, then sound; each early
     * return leaves discovery unstarted. A resume closes the earlier player and keeps the
     * discovery that is running.
     */
    public final void startApp() {
        // A new sender and player are made on each start; the old player is closed first.
        try {
            smsSender = new SmsSender();

            if (soundPlayer != null) {
                soundPlayer.close();
            }
            soundPlayer = new SoundPlayer();

            // Checked before anything is shown.
            if(!ActivationManager.getInstance().isClockValid()) {
            	this.showExpiredAlert();            	
            	return;
            }
            
            if (!BluetoothFacade.isAvailable()) {
                showError(btDisabledLabels[languageIndex]);

                return;
            } else {
                // loadUserInfo may throw; that falls to the last catch and is ignored.
                loadUserInfo();
            }

            if (showCountryForm) {
                showScreen(countryForm);
            } else {
                showScreen(mainMenu);
            }

            // Saved volume goes to both the gauge and the player.
            int volume = registry.getVolume();
            volumeGauge.setValue(volume);

            boolean playerOk = true;
            
            try {
                // Only a MediaException from open is turned into the sound conflict alert; sound
                // is then off.
                soundPlayer.open();
            } catch (MediaException e) {
                playerOk = false;
            }

            // Volume is set even when open failed.
            soundPlayer.setVolume(volume);

            if (!playerOk) {
            	Alert alert = new Alert(soundConflictTitle[languageIndex]);
            	alert.setString(soundConflictText[languageIndex]);
            	alert.setTimeout(Alert.FOREVER);
                screens.pushScreen(mainMenu, alert);
                soundEnabled = false;
            }

            // Discovery starts on the first start only.
            if (!discovering) {
                discovering = true;
                btFacade.startDiscovery();
            }
        } catch (MediaException e) {
            // A MediaException from other steps gives the music error, an IOException the resource
            // error; any other exception is ignored.
            showError(musicErrorLabels[languageIndex]);
        } catch (IOException e) {
            showError(resourceErrorLabels[languageIndex]);
        } catch (Exception e) {
        }
    }

    /**
     * 0 vibrates three times; 1 and 3 vibrate and play a sound; 4 refreshes the list, updates the
     * notifier, starts sound and vibrates; 6 to 8 refresh the list; 10, 11 and 13 report send
     * results; 14 blocks Bluetooth; 5 and other kinds do nothing.
     */
    public final void onEvent(int kind, Object param) {
        switch (kind) {
            case 0:
                vibrateIfEnabled();
                vibrateIfEnabled();
                vibrateIfEnabled();
                return;

            case 1:
            case 3:
                vibrateIfEnabled();

                try {
                    if (soundEnabled) {
                        soundPlayer.play();
                    }
                } catch (Exception e) {
                }

                return;

            case 4:
                // The refresh runs after this handler returns.
                display.callSerially(deviceListTask);
                notifier.update();
                if (soundEnabled) {
                    soundPlayer.start();
                }
                this.vibrateIfEnabled();
                return;

            case 5:
                return;

            case 6:
            case 7:
            case 8:
                display.callSerially(deviceListTask);
                return;

            case 10:
                showSendResult(true, false);
                return;

            case 11:
                // With an exception the alert shows it over the device menu.
                if (param != null) {
                    // Without an exception the plain failure alert is shown.
                    Exception e = (Exception) param;
                    Alert alert = new Alert("Exception");
                    alert.setString(e.getClass().getName() + " " + e.getMessage());
                    screens.pushScreen(deviceMenu, alert);
                    return;
                }

                showSendResult(false, false);
                return;

            case 13:
                showSendResult(false, true);
                return;

            case 14:
                // Set first so the cancel command on the sending alert stops working.
                blocked = true;
                showError(securityErrorLabels[languageIndex]);
                btFacade.stop();
                return;

            default:
                break;
        }
    }
    
    /**
     * Vibrates for 500 ms when vibration is on.
     */
    public final void vibrateIfEnabled() {
		if (vibrateOn) {
			Display.getDisplay(this).vibrate(500);
		}
	}
    
    /**
     * hours and minutes are the time since notifier.getStartTime(); 5400000 ms shows as 1h30.
     */
    private void showStats() {
        // Example: 5,430,000 ms gives hours 1 and minutes (5,430,000 − 3,600,000) / 60,000 = 30,
        // shown as 1h30; minutes are not padded, so 3,900,000 ms shows as 1h5.
        long elapsed = System.currentTimeMillis() - notifier.getStartTime();
        long hours = elapsed / 3600000L;
        long minutes = (elapsed - hours * 3600000L) / 60000L;
        StringBuffer buffer = new StringBuffer();
        logMenu.clearItems();
        buffer.append(activityLabels[languageIndex]);
        buffer.append(hours);
        buffer.append('h');
        buffer.append(minutes);
        // Statistics rows use code 12, the plain line code.
        logMenu.addItemWithIcons(buffer.toString(), null, null, null, 12);
        buffer.delete(0, buffer.length());
        buffer.append(detectedLabels[languageIndex]);
        buffer.append(notifier.detectedCount);
        logMenu.addItemWithIcons(buffer.toString(), null, null, null, 12);
        buffer.delete(0, buffer.length());
        buffer.append(sentMessageLabels[languageIndex]);
        buffer.append(notifier.messageSent);
        buffer.append("/");
        buffer.append(notifier.messageTotal);
        logMenu.addItemWithIcons(buffer.toString(), null, null, null, 12);
        buffer.delete(0, buffer.length());
        buffer.append(sentVcfLabels[languageIndex]);
        buffer.append(notifier.vcfSent);
        buffer.append("/");
        buffer.append(notifier.vcfTotal);
        logMenu.addItemWithIcons(buffer.toString(), null, null, null, 12);
        buffer.delete(0, buffer.length());
    }

    public final void showAbout() {
        Form about = new Form(aboutLabels[languageIndex]);
        about.addCommand(backCommand);
        about.setCommandListener(this);
        about.append("Blinko for J2ME\n");
        about.append("Version " + this.getAppProperty("MIDlet-Version") + '\n');
        about.append("Copyright 2006, Blinko SA\n");
        about.append("www.blinko.example\n");
        screens.pushScreen(about);
    }
    
    private void syncSettingsUi() {
    	// Vibrate row 0 is on; the volume comes from the registry and the country highlight from
    	// countryIndex; the language group is left as built.
    	vibrateGroup.setSelectedIndex(vibrateOn ? 0 : 1, true);    	
		int volume = registry.getVolume();
		volumeGauge.setValue(volume);		
		countryGroup.setSelectedIndex(countryIndex, true);     	
	}

	/**
	 * Reads the first and last names from keys "02" and "03" of the template with uid "A01" and
	 * the local name from Bluetooth; with no stored settings, fixed literal values are used
	 * instead.
	 */
	public final void loadUserInfo() throws Exception {
        deviceInfo = registry.getSettings();

        if (deviceInfo != null) {
            Enumeration entries = deviceInfo.getEntries();

            while (entries.hasMoreElements()) {
                Template tpl = (Template) entries.nextElement();

                if (tpl.uid.equals("A01")) {
                    Enumeration items = tpl.getItems();

                    while (items.hasMoreElements()) {
                        InfoRecord pair = (InfoRecord) items.nextElement();

                        if (pair.key.equals("02")) {
                            firstName = pair.value;
                        } else if (pair.key.equals("03")) {
                            lastName = pair.value;
                        }
                    }
                }
            }
            nickname = "";
            // nickname is always empty.
            localName = BluetoothFacade.getLocalName();
        } else {
        	firstName = "defaultFirstName";
            lastName = "defaultLastName";
            nickname = "";
            localName = "Nokia 6230";
        }
    }

    public final void itemStateChanged(Item item) {
        // Acts on the selected row's text. Example: country 0 in English gives rows price, buy
        // online and enter key; picking the price calls trySend(0), and a true result shows the
        // main menu.
        if (item == sendOptions) { // close the license, propose purchase or key input
            String[] priceLabels = { monthlyGbpLabels[languageIndex],  monthlyEurLabels[languageIndex]};
            String option = sendOptions.getString(sendOptions.getSelectedIndex());
            
            if (option.equals(buyOnlineLabels[languageIndex])) {
            	showScreen(activationForm);            	
            	return;
            } 
            
            // The length check keeps country 2 from indexing past priceLabels.
            if(countryIndex < priceLabels.length && option.equals(priceLabels[countryIndex])) {
            	if (countryIndex == 0 || countryIndex == 1) {
                    // perform activation process: send an SMS
                    boolean status = smsSender.trySend(countryIndex);

                    if (status) {
                        showScreen(mainMenu);
                    } else {
                    	// message cancelled 
                        Alert alert = new Alert("Error", "SMS cancelled by user",
                                null, AlertType.ERROR);
                        alert.setTimeout(Alert.FOREVER);
                        // Set directly on the display, outside the screen stack, with the main
                        // menu after the alert.
                        display.setCurrent(alert, mainMenu);
                    }

                    return;
                }
            } else if(option.equals(enterActivationLabels[languageIndex])) {
            	// show enter activation code form
            	showScreen(activationForm);
            	return;
            }            
        } else if (item == countryChoice) {
        	// Stored before saveSettings, which reads countryChoice again and rebuilds the
        	// interface.
        	this.countryIndex = countryChoice.getSelectedIndex();
            this.saveSettings(true);
            syncSettingsUi();
        }
    }
}
