/*
 * Generates, checks and stores an activation key tied to the local Bluetooth address, and tracks a
 * trial period and a license end date in a private MIDP record store. Each record is a
 * "name:value" string under a one-letter name: "z" holds the generated key, "y" the trial start,
 * "e" the license end and "r" the last clock reading, all times in milliseconds. generateKey
 * builds a base-64 string from the device address, converts it to base 32, appends a check digit
 * and groups it for display. activate turns a 20-digit key into base-64 text, runs modPow over
 * each block, then checks the checksum, device, type code and day count, and extendLicense writes
 * "e" along the way. refreshStatus sets the activated and trialValid flags from those records, and
 * every read or write opens the store and closes it again before returning.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class ActivationManager{


    /**
     * Pairs of {from, to} characters that substitute applies in row order to the generated key, so
     * '0' becomes 'X' and 'O' becomes 'Y' in the displayed key.
     */
    public final static char[][] charSubstitutions = new char[][] {
        {'0','X'}, {'O','Y'} };
	/**
	 * The sizes add up to 19, the exact length formatKey accepts, and each group is followed by a
	 * space when formatted.
	 */
	public static final int[] groupSizes= {4, 4, 4, 4, 3};
    /**
     * Passed to decryptMsg as the modulus; it has six base-64 digits, so the decrypted text is
     * split into six-character blocks.
     */
    public static final long keySeed = Long.parseLong("2558690599");
    /**
     * Set only by checkActivated, so it changes only when refreshStatus runs, not when activate
     * succeeds.
     */
    public boolean activated = false;
	public boolean trialValid = false;
	public static ActivationManager instance = null;
	/**
	 * Non-null only while one readRecord or writeRecord call is running, because both of them end
	 * in closeStore.
	 */
	public volatile RecordStore store = null;
	/**
	 * Static and overwritten by every construction; extendLicense adds the licensed days to this
	 * value, not to the current time.
	 */
	public static long installTime = 0;

    

	/**
	 * Sets installTime to a fixed calendar instant, using the device's default time zone because
	 * Calendar.getInstance is used.
	 */
	public ActivationManager(){
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 2005);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        installTime = cal.getTime().getTime();
        
	}


    /**
     * Runs decryption, then the checksum, then the format checks, and stops at the first failure;
     * a KeyException also gives false. Because the format check is reached only after the checksum
     * passes, the "e" record written by extendLicense is changed only for keys that pass the
     * checksum.
     */
    private boolean validateKey(String keyString) {
        String resultCrypting = null;

        if (keyString == null)
            return false;

        try {
            resultCrypting = this.decryptActivationKey(keyString);
        } catch (KeyException e) {
            return false;
        }
                

        if (!this.checkChecksum(resultCrypting))
            return false;

        if (!this.validateFormat(resultCrypting))
            return false;

        return true;

    }



	/**
	 * Reads the "e" record as milliseconds; the license counts as active only while that time is
	 * not yet past. A missing, "empty" or unparsable record gives false.
	 */
	private boolean checkActivated() {	
		long date=0;
		String s;	

		s = readRecord("e");
    	if (s == null || s.equals("empty")) {
			activated=false;
			return false;
		}
		try{
			date= Long.parseLong(s);
		}catch(Exception e){
			activated=false;
			return false;
		}

		if(date<System.currentTimeMillis()){
			activated=false;
			return false;
		}
		
		activated=true;
		return true;
	}

	/**
	 * The first check with no "y" record stores the current time, so the trial starts from that
	 * first check rather than from install. Example: started at T, checked at T plus two days,
	 * 259200000 is more than 172800000, so the trial is valid.
	 */
	private boolean checkTrial() {
		long date=0;
		String s;

		s = readRecord("y");
		if (s == null || s.equals("empty")) {
			s=String.valueOf(System.currentTimeMillis());
			writeRecord("y", s);
		}
		try{
			date = Long.parseLong(s);
		}catch(Exception e){
			trialValid=false;
			return false;
		}

		if (date+259200000L>System.currentTimeMillis()) /* three days */
			trialValid = true;
		else
			trialValid = false;
		return trialValid;
	}



	/**
	 * Needs three key characters at the given position and compares them with the last three of
	 * the eight base-64 digits of the local 48-bit Bluetooth address. A Bluetooth or parsing error
	 * gives false.
	 */
	private boolean matchesDevice(String keyString, int position) {
        
        if ( keyString==null || keyString.length() < position + 3 )
            return false;

        long bluetoothAddress = 0;
        String encodedBluetoothAddr = null;
        String certifiedDevice = null;

        try {
            bluetoothAddress =
                Long.parseLong (
                        LocalDevice
                        .getLocalDevice()
                        .getBluetoothAddress(), 16);
            encodedBluetoothAddr = this.encodeChar6(bluetoothAddress, 8);
        } catch (BluetoothStateException e1) {
            return false;
        } catch (NumberFormatException e2) {
            return false;
        } catch (KeyException e) {
            return false;
        }


        // Indices 5 to 7 are the three lowest-order base-64 digits, so only the low 18 bits of the
        // address are compared.
        certifiedDevice = encodedBluetoothAddr.substring(5, 8);
        
        if ( keyString.substring(position, position + 3)
                .equals (certifiedDevice) )
            return true;
        else
            return false;

	}



    /**
     * Reads two base-64 characters as a day count from 0 to 4095 and stores installTime plus that
     * many days as the license end. Example: "0z" parses to 35, which gives installTime plus
     * 3024000000 ms.
     */
    private boolean extendLicense(String keyString, int position) {
        long numberOfDays = 0;
        long extensionMilli = 0;

        System.currentTimeMillis();
        if ( keyString==null || keyString.length() < position + 2 )
            return false;

        try {
            numberOfDays = this.parseChar6 ( keyString
                    .substring(position, position + 2));
        } catch (KeyException e) {
            return false;
        }

        extensionMilli = 86400000L * numberOfDays;

        long ted = installTime + extensionMilli;
        readRecord("e");
        writeRecord("e", java.lang.Long.toString(ted));

        return true;
    }





	/**
	 * Records the last clock reading in "r" and reports the clock as invalid when the stored
	 * reading is more than one day ahead of now, which means the clock has moved back. The first
	 * call stores the time and returns true, and every successful check moves the stored reading
	 * forward to the current time.
	 */
	public final boolean isClockValid(){
        /* 1 day in millisecond */
        final int epsilon = 86400000;
        long testedTime = 0;
        String s = null;

        s = readRecord("r");
        if (s == null) {
            writeRecord("r", String.valueOf(System.currentTimeMillis()));
            return true;
        }
        try {
            testedTime = java.lang.Long.parseLong(s);
        } catch (NumberFormatException e) {
            // An unreadable stored value counts as infinitely late, so the check fails, and "r" is
            // not rewritten on that path, so later checks keep failing.
            testedTime = Long.MAX_VALUE;
        }

        // Example: stored at 10:00 on day 2 and checked at 09:00 on day 1, the gap of 25 hours is
        // more than one day, so the result is false.
        if (testedTime > System.currentTimeMillis() + epsilon)
            return false;
        else {
            writeRecord("r", String.valueOf(System.currentTimeMillis()));
            return true;
		}
	}

    /**
     * The two characters at the given position must be exactly "15"; a key too short to hold them
     * fails.
     */
    private static boolean checkTypeCode(String keyString, int position) {

        if ( null == keyString ||  keyString.length() < position + 2 )
            return false;

        if ( ! keyString.substring(position, position + 2)
                .equals ("15") )
            return false;

        else 
            return true;
    }


	/**
	 * Always leaves store null, even when closing throws, so the next openStore opens it afresh.
	 */
	private void closeStore() {
		if (null != store) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException e) {
				store = null;
			}
		}
        store = null;
	}




    /**
     * Each five-character base-64 chunk holds 30 bits and becomes six base-32 digits, so the value
     * is kept; a shorter trailing chunk is also padded to six digits. Example: 15 characters give
     * three chunks and 18 base-32 digits.
     */
    private String convert6to5(String char6) throws KeyException {

        String resultingString = "";
        long intermediate = 0;

        if (null == char6)
            throw new KeyException("KeyException in " +
                    "convert6to5: char6 could not be null\n");

        int numOfFullChunks = char6.length() / 5;
        boolean stillAChunk = (char6.length() % 5 == 0) ? false : true;

        for (int i=0; i < numOfFullChunks; i++) {
            try {
                intermediate = this.parseChar6(
                        char6.substring(i*5, i*5 +5));
                resultingString = resultingString.concat(
                        encodeChar5(intermediate, 6));
            } catch (KeyException e) {
                throw new KeyException ("KeyException in convert6to5: " +
                        e.getMessage());
            } catch (Exception e) {
                throw new KeyException ("Exception in convert6to5: " +
                        e.getMessage() + "\n");
            }
        }

        //parse the last chunk
        if (stillAChunk) {
            try {
                intermediate = this.parseChar6(
                        char6.substring(numOfFullChunks*5));
                resultingString = resultingString.concat(
                        encodeChar5(intermediate, 6));
            } catch (KeyException e) {
                throw new KeyException ("KeyException in convert6to5: " +
                        e.getMessage() );
            } catch (Exception e) {
                throw new KeyException ("Exception in convert6to5: " +
                        e.getMessage() + "\n");
            }
        }

        return resultingString;
    }




    /**
     * Accepts 1 to 512 characters. It cuts the text into blocks as long as n written in base 64,
     * raises each block's value to d modulo n, and writes each result as five base-64 digits. A
     * length that is not a multiple of the block size makes substring throw, which comes out as a
     * KeyException.
     */
    private String decryptMsg(String msg, long n, long d) throws KeyException {

        if ((msg.length() > 512) || (msg.length() == 0))
            throw new KeyException("KeyException in KeyUtilities.decrypteMsg: "+
                    "invalid length\n");

        int msgCharLength = this.char6Length(n);
        String encodedTUID = "";
        String msgBlock = "";

        long integerRepresentation = 0;
        long decodedInt = 0;
        int currentStartIndex = 0;

        while (currentStartIndex < msg.length()) {
            try {
                msgBlock =msg.substring(currentStartIndex, currentStartIndex
                        + msgCharLength);
                integerRepresentation = parseChar6(msgBlock);
                decodedInt = modPow(integerRepresentation, d, n);
                encodedTUID = encodedTUID.concat(encodeChar6(decodedInt, 5));
                currentStartIndex += msgCharLength;
            } catch (KeyException e) {
                throw new KeyException ("KeyException in KeyUtilities: " +
                        e.getMessage());
            } catch (Exception e) {
                throw new KeyException ("Exception in KeyUtilities: " +
                        e.getMessage() + "\n");
            }

        }

        return encodedTUID;
    }



    /**
     * Needs exactly 20 characters. Each ten-digit decimal half is parsed as a long and written as
     * six base-64 digits, because 9999999999 is below 64 to the 6th, so 12 characters go on to
     * decryptMsg as two blocks and come back as 10 characters. A non-digit causes a
     * NumberFormatException, which is wrapped in a KeyException.
     */
    private String decryptActivationKey(String activationKey)
    throws KeyException {

        String keyToInterpret = "";
        int startIndex = 0;
        long key10char = 0;
       

        if (activationKey == null )
            throw new KeyException("KeyException in " +
                    "KeyUtilities.decrypteActivationKey: " +
                    "activationKey coudl not be null \n");

        if (activationKey.length() != 20)
            throw new KeyException("KeyException in " +
                    "KeyUtilities.decrypteActivationKey: " +
                    "invalid length of activationKey : " +
                    activationKey.length() + "\n");

        try {
            while (startIndex < activationKey.length()) {
                key10char = Long.parseLong(activationKey.substring(startIndex,
                            startIndex + 10));
                startIndex += 10;
                keyToInterpret = keyToInterpret.concat(
                        encodeChar6(key10char, 6));
            }
        } catch (KeyException e) {
            throw new KeyException("KeyException in " +
                    "KeyUtilities.decrypteActivationKey: " +
                    e.getMessage());
        } catch (Exception e ) {
            throw new KeyException ("Exception in " +
                    "KeyUtilities.decrypteActivationKey: " +
                    e.getMessage() + "\n");
        }


        // keySeed is the modulus n and 106895 the exponent d, following the parameter order of
        // decryptMsg.
        return decryptMsg (keyToInterpret, keySeed, 106895L);
    }



    /**
     * Builds a 15-character base-64 string: "02", the eight-digit address, the type "15", the days
     * "35" and "0". It converts that to 18 base-32 digits, adds one check digit, substitutes
     * characters, groups the result and saves it as "z". Any failure returns the fixed error text
     * and stores nothing.
     */
    private String generateKey(){

        String key="";
        long encodedBluetoothAddress = 0;
        long checksum = 0;
        String btAddr = null;
        String multiActKey;
		String encodedBluetoothAddr;

        key = key.concat("02");

        try {
            btAddr = LocalDevice.getLocalDevice().getBluetoothAddress();
		} catch (BluetoothStateException e1) {
            return "problemswhengenekey";
		}

        // The address must be exactly 12 hex digits (48 bits) so that it fits in eight base-64
        // digits with nothing cut off.
        if( btAddr.equals("") || btAddr.length() != 12)
            return "problemswhengenekey";

		try {
			encodedBluetoothAddress = Long.parseLong(btAddr, 16);
			encodedBluetoothAddr = encodeChar6(encodedBluetoothAddress, 8);
		} catch (KeyException e) {
            return "problemswhengenekey";
		}
		key = key.concat(encodedBluetoothAddr);

        // type
        key = key.concat("15");

        //num of days
        multiActKey = key.concat("35");


        multiActKey = multiActKey.concat("0");

        System.err.println("key:" + multiActKey);

        //convert int 6 to 5 
        try {
            multiActKey = this.convert6to5(multiActKey);
        } catch (KeyException e) {
            return "problemswhengenekey";
        }

        //compute checksum
        try {
            // The XOR checksum starts from 21 and lies in 0 to 63; taking the value modulo 32
            // keeps its low five bits, so it fits in one base-32 digit.
            checksum = computeChecksum(multiActKey, 21);
            multiActKey = multiActKey.concat(encodeChar5(checksum % 32, 1));
        } catch (KeyException e) {
            return "problemswhengenekey";
        }

        // Substitution replaces one character with another, so the length stays at 19, which
        // formatKey requires.
        multiActKey = substitute(multiActKey);
		multiActKey = formatKey(multiActKey);

		// Stored so that later getKey calls return the same key until activate resets "z".
		writeRecord("z",multiActKey);
		
		return multiActKey;
	}



	/**
	 * Returns the stored key, and generates and stores a new one when "z" is missing or holds the
	 * "empty" marker that activate writes. A runtime exception during generation gives a fixed
	 * error text.
	 */
	public final String getKey() {	
		String key = "";
		
		key=readRecord("z");
		
		try
        {
            if ( key==null || key.equals("empty"))
            key = generateKey();

		}catch(Exception e){
            return "problems when gene key";
		}

		return key;
	}




	/**
	 * The trial end is the stored "y" start plus three days; when there is no usable record, the
	 * current time is used instead.
	 */
	public final Calendar getTrialEnd() {

		Calendar cal = Calendar.getInstance();
		long time = 0;
		String key = "";
        
		key = readRecord("y");
		if ( key!=null && key!="empty"){
		try
        {
            time = java.lang.Long.parseLong(key)+259200000L;
		}catch(NumberFormatException e){
            time = System.currentTimeMillis();
    }
		}else
        time = System.currentTimeMillis();
        
		
	   
		Date d = new Date(time);
		cal.setTime(d);
		
		
		return cal;
	}




	/**
	 * Returns the stored "e" time unchanged, and falls back to the current time when there is no
	 * usable record.
	 */
	public final Calendar getLicenseEnd() {

		Calendar cal = Calendar.getInstance();
		long time = 0;
		String key = "";

		key = readRecord("e");
		if ( key!=null && key!="empty"){
		try
        {
            time = java.lang.Long.parseLong(key);
		}catch(NumberFormatException e){
            time = System.currentTimeMillis();
    }
        }else
        time = System.currentTimeMillis();

		Date d = new Date(time);
		cal.setTime(d);

		return cal;
	}
	


	/**
	 * Creates the shared instance on the first call; each construction also resets the static
	 * installTime.
	 */
	public static ActivationManager getInstance() {
		if (instance == null)
            instance = new ActivationManager();

        return instance;
	}




	/**
	 * A valid key has already written the license end through validateFormat; resetting "z" makes
	 * getKey generate a new key next time. The activated flag is not updated here.
	 */
	public final boolean activate(String keyString) {
        //check whether the combination is valid or not
		if(validateKey(keyString)){
			writeRecord("z","empty");
			return true;
		}
    	return false;
	}

    /**
     * Collects base-32 digits (0-9 then A-V) from least significant upward, reverses them, and
     * then left-pads with '0' or keeps only the first length digits. Example: 37 gives digits 5
     * then 1, reversed to "15", and "000015" for length 6. A negative input gives all zeros, and
     * more than 20 digits throws.
     */
    private String encodeChar5(long toEncode, int length) throws KeyException {

        long temp = 0;
        long remainingTemp = toEncode;
        long factor = 0;
        long remainder = 0;
        int resultingStrLength = 0;
        String intermediateResult = new String();
        String resultingString = "";


        while (remainingTemp >= 0) {
            if (remainingTemp >= 32) {
                remainder = remainingTemp % 32;
                factor = remainingTemp / 32;
            } else {
                remainder = remainingTemp;
                factor = -1;
            }

            remainingTemp = factor;
            
            char c = '\000';

            if (0 <= remainder && remainder <= 9)
                c = (char) (48 + (int)remainder);
            else if (10 <= remainder && remainder <= 32)
                    c = (char) (65 + (int)(remainder - 10));
            else
                    throw new KeyException ("KeyException in " +
                            "integerToStringChar5: Char not correct " +
                            "during Char5 generation.\n");

            if (intermediateResult.length() >= 20)
                throw new KeyException("KeyException in " +
                        "integerToStringChar5: MAX_CRYPTED_GROUPE_LENGTH " +
                        "reached.\n");

            intermediateResult = intermediateResult
                .concat(String.valueOf(c));
        }

        intermediateResult = reverse(intermediateResult);

        if (intermediateResult.length() <= length) {
            for (long j=0; j < length - intermediateResult.length(); j++) {
                resultingString = resultingString.concat("0");
            }
            temp = 0;
            resultingString = resultingString.concat(intermediateResult);
        } else {
            resultingString = intermediateResult.substring(0, length);
        }

        return resultingString;
    }
    

    /**
     * Works like encodeChar5 but in base 64, with digits 0-9, a-z, A-Z, '!' and '?'. Example: 100
     * is 1 times 64 plus 36, so it gives "1A", and "01A" for length 3.
     */
    private String encodeChar6(long toEncode, int length)
        throws KeyException {

            long temp = 0;
            long remainingTemp = toEncode;
            long factor = 0;
            long remainder = 0;
            int resultingStrLength = 0;
            String intermediateResult = new String();
            String resultingString = "";


            while (remainingTemp >= 0) {
                if (remainingTemp >= 64) {
                    remainder = remainingTemp % 64;
                    factor = remainingTemp / 64;
                } else {
                    remainder = remainingTemp;
                    factor = -1;
                }

                remainingTemp = factor;
                char c = '\000';
                if (0 <= remainder && remainder <= 9)
                    c = (char) (48 + (int)remainder);
                else if (10 <= remainder && remainder <= 35)
                    c = (char) (97 + (int)(remainder - 10));
                else if (36 <= remainder && remainder <= 61)
                    c = (char) (65 + (int)(remainder - 36));
                else if (remainder == 62)
                    c = '!';
                else if (remainder == 63)
                    c = '?';
                else
                    throw new KeyException("KeyException in " +
                            "integerToStringChar6: Char not correct" +
                            " during Char5 generation.\n");

                if (intermediateResult.length() >= 20)
                    throw new KeyException("KeyException in " +
                            "integerToStringChar6: MAX_CRYPTED_GROUPE_LENGTH" +
                            " reached.\n");

                intermediateResult = intermediateResult
                    .concat(String.valueOf(c));
            }

            intermediateResult = reverse(intermediateResult);

            if (intermediateResult.length() <= length) {
                for (long j=0; j < length - intermediateResult.length(); j++) {
                    resultingString = resultingString.concat("0");
                }
                temp = 0;
                resultingString = resultingString.concat(intermediateResult);
            }

            else
                resultingString = intermediateResult.substring(0, length);

            return resultingString;

        }


        /**
         * Starts from prime modulo 64 and XORs in the base-64 value of each single character, then
         * skips any character that will not parse, such as a space. Example: seed 46 with "1A"
         * gives 46 XOR 1 = 47, and 47 XOR 36 = 11.
         */
        private long computeChecksum(String stringToCheck, long prime) {
            long checksum=prime%64;

            for (int i=0; i< stringToCheck.length(); i++) { 
                try {
                    checksum ^= this.parseChar6(stringToCheck.substring(i, i+1));
                } catch (Exception e ) {
                    // characters that cannot be parsed are skipped
                }

            }

            return checksum % 64;
        }


        /**
         * Number of base-64 digits in n; zero counts as one digit.
         */
        private int char6Length (long n) {
            return digitCount(n, 64);
        }


        /**
         * Divides by the base until the value drops below it, counting one digit per step.
         * Example: 64 becomes 1 on the first step and then stops, which gives 2 digits; a negative
         * n gives 0.
         */
        private static int digitCount (long n, int msb) {
      
            int count = 0;
            long temp = n;
       
            while (temp >= 0) {
                if (temp >= msb)
                    temp = temp / msb;
                else
                    temp = -1;

                count++;
            }


            return count;
        }


	/**
	 * Scans every record and returns the text after the first record that starts with name plus
	 * one separator character. Matching is by prefix only, and every exit path closes the store.
	 * It returns null for an empty name, a store that cannot be opened, a read error or no match.
	 */
	private String readRecord(String name){
		RecordEnumeration re;
		String s;
        String temp = null;
        	
		if (name == null || name.equals(""))
            return null;
		
		openStore();
		if (store == null) {
			return null;
		}

		try {
			re = store.enumerateRecords(null, null, false);
		} catch (RecordStoreNotOpenException e) {
            closeStore();
            return null;
		}

		while (true) {
			try {
				if (!re.hasNextElement())
                    break;
				s = new String(re.nextRecord());
			} catch (RecordStoreException e) {
                re.destroy();
                closeStore();
				return null;
			}
			if (s.startsWith(name)) {
				// found record
                try {
                    // A record that is exactly the name with no separator makes substring throw,
                    // which is reported as null.
                    temp = s.substring(name.length() + 1);
                }catch(Exception e){
                    temp = null;
                }
                
                re.destroy();
                closeStore();
				return temp;
			}
		}
		re.destroy();
		closeStore();
        
        return null;
	}




	/**
	 * Opens or creates the app-private "GalnotroKS" store only if none is open; on failure store
	 * stays null, and callers check for that.
	 */
	private void openStore() {
		if (store == null) {
			try {
                store = RecordStore.openRecordStore(
                        "GalnotroKS", true, RecordStore.AUTHMODE_PRIVATE,
                        false);
			} catch (RecordStoreException e) {
				store = null;
				return;
			}
		}
	}


    /**
     * Square-and-multiply over the bits of e from the lowest upward: the result starts as m when e
     * is odd, and each higher bit squares m modulo n and multiplies it in when that bit is set.
     * Example: 3, 5, 7 gives 3, then m = 2, then m = 4 with the bit set, so 12 mod 7 = 5, which
     * equals 243 mod 7. An e of 0 gives 1.
     */
    private static long modPow(long m, long e, long n) {
        long retour = e % 2 == 0 ? 1 : m;
        do {
            e = e >> 1;
            if (e == 0)
                break;
            m = (m*m)%n;
            if ((e % 2)!= 0)
                retour = (retour*m)%n;
        } while (true);
        return retour;
    }

    
    /**
     * Replaces every occurrence of each pair in row order; null is returned unchanged.
     */
    private static String substitute(String recordString){
        if (recordString == null)
            return null;

        for (int i=0; i < 2; i++) {
            recordString = recordString.replace(charSubstitutions[i][0],
                    charSubstitutions[i][1]);
        }

        return recordString;
    }

    /**
     * Returns the characters in reverse order; null gives an empty string.
     */
    private static String reverse(String s) {
        String returnStr = "";
        if (s == null)
            return returnStr;

        char[] chars = s.toCharArray();

        if (chars.length > 0) {
            char[] returnChars = new char[chars.length];
            for (int i=0; i < (int)chars.length; i++) {
                returnChars[i] = chars[chars.length - i - 1];
            }
            returnStr = new String(returnChars);
        }

        return returnStr;
    }


    /**
     * Accepts 1 to 10 base-64 digits, at most 60 bits, so the sum fits in a long. Each digit value
     * is shifted left by 6 bits for each position it sits from the right. Example: "1A" is 1
     * shifted by 6 plus 36, which is 100.
     */
    private static long parseChar6 (String toConvert)
        throws KeyException {
            if (toConvert.length() > 10 || toConvert.length() == 0)
                throw new KeyException("KeyException in " +
                        "StrChar6ToInteger: invalid length " +
                        "of toConvert\n");

            char [] chars;
            long i = 0;
            long value;
            long temp = 0;
            long temp2 = 0;
            
    
            if (toConvert == null)
                throw new KeyException("KeyException in "+
                        "StrChar6ToInteger: "+
                        "toConvert could not be null\n");

            chars = toConvert.toCharArray();

            for (i=0; i< chars.length; i++) {
                if ('0' <= chars[(int)i] && chars[(int)i] <= '9')
                    value = chars[(int)i] - (int)'0';
                else if ('a' <= chars[(int)i] && chars[(int)i] <= 'z')
                    value = chars[(int)i] - (int)'a' + 10;
                else if ('A' <= chars[(int)i] && chars[(int)i] <= 'Z')
                    value = chars[(int)i] - (int)'A' + 36;
                else if (chars[(int)i] == '!')
                    value = (long)62;
                else if (chars[(int)i] == '?')
                    value = (long)63;
                else
                    throw new KeyException("KeyException in " +
                            "StrChar6ToInteger: " +
                            "Char not correct during the convertion\n");

                temp2 = value << 6 * (chars.length -(i+1));
                temp += temp2;
            }

            return temp;
        }

        /**
         * The last character is the check digit, read in base 64, and it must equal the checksum
         * of the rest computed from 46. At least two characters are needed, and a check character
         * that will not parse counts as 0.
         */
        private boolean checkChecksum(String toCheck) {
            long calculatedCheck = 0;
            long providedCheck = 0;
            String stringToCheck = null;

            if (  null == toCheck || toCheck.length() <= 1)
                return false;

            try {
                stringToCheck = toCheck.substring(0, toCheck.length() - 1 );
            } catch (Exception e) {
                return false;
            }

            calculatedCheck = computeChecksum(stringToCheck, 46);
            
            try {
                providedCheck = this.parseChar6(toCheck
                        .substring(toCheck.length() - 1));
            } catch (Exception e) {
                // an unparsable check character leaves providedCheck at 0
            }

            if ( calculatedCheck == providedCheck)
                return true;
            else
                return false;
        }


        /**
         * The device code is at 0 to 2, the type "15" at 3 to 4, and the day count at 7 to 8. The
         * early returns mean extendLicense writes "e" only after the first two checks pass.
         */
        private boolean validateFormat(String key) {

            if (null == key)
                return false;
            if ( ! matchesDevice(key, 0) )
                return false;
            if ( ! checkTypeCode(key, 3) )
                return false;
            if ( ! extendLicense(key, 7) )
                return false;

            return true;
        }





	/**
	 * Any input that is not exactly 19 characters is replaced by the 19-character error text. The
	 * output is five groups of 4, 4, 4, 4 and 3, each followed by a space, 24 characters in all.
	 * Example: "ABCDEFGHIJKLMNOPQRS" becomes "ABCD EFGH IJKL MNOP QRS ".
	 */
	private static String formatKey(String key){
		String tmpKey="";
		int start = 0, i;

        if (key == null || key.length() != 19)
            key = "problemswhengenekey";

		for(i=0;i<5;i++){
			try{
				tmpKey=tmpKey.concat(key.substring(start,start+groupSizes[i])).concat(" ");
				start += (groupSizes[i]);
			}catch(Exception e){
				tmpKey = "problemswhengenekey";
			}
		}
		return tmpKey;
	}
	
	
	/**
	 * checkTrial runs first, so a missing trial start is created before the license check.
	 */
	public final void refreshStatus(){
		checkTrial();
		checkActivated();
	}

	/**
	 * Overwrites the first record whose text starts with name with "name:value", or adds a new
	 * record when none matches. An empty name or value is ignored, and the store is closed on
	 * every path.
	 */
	private void writeRecord(String name, String value) {
		RecordEnumeration re;
		String s;
		byte[] buf;
		int id = 0;
		boolean found = false;
	
		if (name == null || name.equals(""))
			return;


		if (value == null || value.equals(""))
			return;
		
		openStore();
		if (store == null) {
			return;
		}
		
		try {
			re = store.enumerateRecords(null, null, false);
		} catch (RecordStoreNotOpenException e) {
			closeStore();
			return;
		}
		
		while (true) {
			
			try {
				if (!re.hasNextElement())
                    break;
				else {
					// The record id is kept so that setRecord can overwrite this same record after
					// the loop.
					id = re.nextRecordId();
					s = new String(store.getRecord(id));
				}
			} catch (RecordStoreException e) {
				re.destroy();
				closeStore();
				return;
			}
			if (s.startsWith(name)) {
				// found record
				found = true;
				break;
			}
		}
		
		if (found) { // update record
			
			buf = name.concat(":").concat(value).getBytes();
			try {
				store.setRecord(id, buf, 0, buf.length);
			} catch (RecordStoreException e) {
				re.destroy();
				closeStore();
				return;
			}
			re.destroy();
			
		} else { // new record
			
			re.destroy();
			buf = name.concat(":").concat(value).getBytes();;
			try {
				store.addRecord(buf, 0, buf.length);
			} catch (RecordStoreException e) {
				closeStore();
				return;
			}
		}
		
		closeStore();

	}

	
}
