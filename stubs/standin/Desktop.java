/*
 * Stand-in for the desktop program that goes with the hardware key (it cannot be had here).
 * On the desktop side the key's owner (1) makes the activation text for a phone's binding code,
 * (2) keeps the per-key safety box folder on the cloud drive, with the encrypted list of bound
 * phones, and (3) encrypts files into it as .GKCFS. This tool does the same over a local folder,
 * keeping each serial's master key in a state file (JSON). It issues trial activations only
 * (softwareInfo 240), for a key of version class "00" (default) or "01" (the model with a camera).
 * Plain java.* and Gson, no android classes, so that it runs outside Robolectric as a command or
 * in-process through its static methods.
 *
 *   java standin.Desktop activate <bindingCode> <serial> <stateFile> [00|01]
 *   java standin.Desktop box <parentDir> <serial> [--encname] <bindingCode>...
 *   java standin.Desktop encrypt <file> <boxDir> <serial> <stateFile>
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class Desktop {
    /** The only licence this tool issues: the trial. */
    public static final int TRIAL_SOFTWARE_INFO = 240;
    /** Version of the key written into the master-key record (not 0x05/0x30: "$GuardKeySafetybox"). */
    public static final byte[] KEY_VERSION = {0x04, 0x00};
    /** Version field of the .GKCFS header. */
    public static final byte[] HEADER_VERSION = {0x00, 0x01};

    private static final byte[] ZERO_IV = new byte[16];
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private Desktop() {
    }

    /** The activation text for a binding code and a key of version class "00". */
    public static String activation(String code, String serial, File stateFile) throws Exception {
        return activation(code, serial, stateFile, "00");
    }

    /**
     * The activation text for a binding code: JSON with the serial, the version class ("00" or
     * "01"), softwareInfo 240, masterKey = "$" + Base64 of the master-key record opened by the code,
     * and checkSum = hex of the first 10 bytes of HMAC-SHA1(master key, serial + versionClass +
     * softwareInfo). The serial's master key is made on first use and kept in stateFile.
     */
    public static String activation(String code, String serial, File stateFile, String versionClass) throws Exception {
        if (!versionClass.equals("00") && !versionClass.equals("01")) {
            throw new IllegalArgumentException("version class is 00 or 01: " + versionClass);
        }
        byte[] masterKey = masterKey(serial, stateFile, true);
        byte[] check = Arrays.copyOf(sha256(masterKey), 4);
        byte[] plain = new byte[KEY_VERSION.length + masterKey.length + check.length];
        System.arraycopy(KEY_VERSION, 0, plain, 0, 2);
        System.arraycopy(masterKey, 0, plain, 2, masterKey.length);
        System.arraycopy(check, 0, plain, 2 + masterKey.length, check.length);
        byte[] record = aesCbc(Cipher.ENCRYPT_MODE, sha256(code.getBytes(StandardCharsets.UTF_8)), plain);

        Map<String, Object> json = new LinkedHashMap<>();
        json.put("serialNumber", serial);
        json.put("versionClass", versionClass);
        json.put("softwareInfo", TRIAL_SOFTWARE_INFO);
        json.put("masterKey", "$" + Base64.getEncoder().encodeToString(record));
        byte[] licence = (serial + versionClass + TRIAL_SOFTWARE_INFO).getBytes(StandardCharsets.UTF_8);
        json.put("checkSum", toHex(checkSum(masterKey, licence)));
        return GSON.toJson(json);
    }

    /** The serial's master key kept in stateFile; throws when none was made for it. */
    public static byte[] masterKey(String serial, File stateFile) throws Exception {
        return masterKey(serial, stateFile, false);
    }

    /** The safety box folder's name for a serial, e.g. "$GuardKeySafetybox_345678". */
    public static String boxName(String serial) {
        return "$GuardKeySafetybox_" + serial.substring(serial.length() - 6);
    }

    /**
     * Makes (or refreshes) the safety box folder in dir: "@gkmetadata" listing the bound codes,
     * and an empty "@encname" when encName (file names are then XOR-encrypted). Returns the box.
     */
    public static File writeBox(File dir, String serial, List<String> codes, boolean encName) throws Exception {
        File box = new File(dir, boxName(serial));
        box.mkdirs();

        List<Map<String, String>> devices = new ArrayList<>();
        for (String code : codes) {
            Map<String, String> device = new LinkedHashMap<>();
            device.put("bindingCode", code);
            devices.add(device);
        }
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("serialNumber", serial);
        meta.put("encFileName", encName);
        meta.put("mobileDevices", devices);
        byte[] plain = GSON.toJson(meta).getBytes(StandardCharsets.UTF_8);
        Files.write(new File(box, "@gkmetadata").toPath(), aesCbc(Cipher.ENCRYPT_MODE, metaDataKey(serial), plain));

        File encNameFile = new File(box, "@encname");
        if (encName) {
            Files.write(encNameFile.toPath(), new byte[0]);
        } else {
            encNameFile.delete();
        }
        return box;
    }

    /**
     * Encrypts file into boxDir as "<name>.GKCFS" (the name XOR-encrypted when boxDir holds
     * "@encname"): a 0x01 byte, a 256-byte header ("CG_GUARDKEY_4" in 16 bytes, header version,
     * 32 random bytes, first 10 bytes of HMAC-SHA1(fileKey, random), the file key under the
     * master key with AES/ECB, zero padding), then the body in AES/CTR with a zero IV.
     */
    public static File encryptInto(File file, File boxDir, String serial, File stateFile) throws Exception {
        byte[] masterKey = masterKey(serial, stateFile, false);
        String name = file.getName() + ".GKCFS";
        if (new File(boxDir, "@encname").exists()) {
            name = xorName(name);
        }
        File out = new File(boxDir, name);

        byte[] random = new byte[32];
        RANDOM.nextBytes(random);
        byte[] fileKey = new byte[32];
        RANDOM.nextBytes(fileKey);

        byte[] header = new byte[256];
        byte[] identify = "CG_GUARDKEY_4".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(identify, 0, header, 0, identify.length);
        System.arraycopy(HEADER_VERSION, 0, header, 16, 2);
        System.arraycopy(random, 0, header, 18, 32);
        System.arraycopy(checkSum(fileKey, random), 0, header, 50, 10);
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(masterKey, "AES"));
        System.arraycopy(ecb.doFinal(fileKey), 0, header, 60, 32);

        Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
        ctr.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(fileKey, "AES"), new IvParameterSpec(ZERO_IV));
        try (InputStream in = new BufferedInputStream(new FileInputStream(file));
             OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
            os.write(0x01);
            os.write(header);
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                os.write(ctr.update(buffer, 0, n));
            }
            os.write(ctr.doFinal());
        }
        return out;
    }

    public static void main(String[] args) throws Exception {
        if ((args.length == 4 || args.length == 5) && args[0].equals("activate")) {
            System.out.println(activation(args[1], args[2], new File(args[3]), args.length == 5 ? args[4] : "00"));
        } else if (args.length >= 3 && args[0].equals("box")) {
            List<String> codes = new ArrayList<>(Arrays.asList(args).subList(3, args.length));
            boolean encName = codes.remove("--encname");
            System.out.println(writeBox(new File(args[1]), args[2], codes, encName));
        } else if (args.length == 5 && args[0].equals("encrypt")) {
            System.out.println(encryptInto(new File(args[1]), new File(args[2]), args[3], new File(args[4])));
        } else {
            System.err.println("usage: activate <bindingCode> <serial> <stateFile> [00|01]\n"
                    + "       box <parentDir> <serial> [--encname] <bindingCode>...\n"
                    + "       encrypt <file> <boxDir> <serial> <stateFile>");
            System.exit(2);
        }
    }

    private static synchronized byte[] masterKey(String serial, File stateFile, boolean create) throws IOException {
        Map<String, String> state = new LinkedHashMap<>();
        if (stateFile.exists()) {
            Map<String, String> read = GSON.fromJson(new String(Files.readAllBytes(stateFile.toPath()),
                    StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() { }.getType());
            if (read != null) {
                state.putAll(read);
            }
        }
        String hex = state.get(serial);
        if (hex == null) {
            if (!create) {
                throw new IOException("no master key for serial " + serial + " in " + stateFile);
            }
            byte[] key = new byte[32];
            RANDOM.nextBytes(key);
            hex = toHex(key);
            state.put(serial, hex);
            File parent = stateFile.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            Files.write(stateFile.toPath(), GSON.toJson(state).getBytes(StandardCharsets.UTF_8));
        }
        byte[] key = new byte[hex.length() / 2];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return key;
    }

    /** The @gkmetadata key: PBKDF2WithHmacSHA1 of the serial, salt "16325089", 512 rounds, 256 bits. */
    private static byte[] metaDataKey(String serial) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(serial.toCharArray(), "16325089".getBytes(StandardCharsets.US_ASCII), 512, 256);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
    }

    /** File-name encryption of the app: XOR with bytes 0..31, then URL-safe Base64. */
    private static String xorName(String name) {
        byte[] data = name.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ (i % 32));
        }
        return Base64.getUrlEncoder().encodeToString(data);
    }

    /** The first 10 bytes of HMAC-SHA1(key, data), as the app's KeyManager.getCheckSum. */
    private static byte[] checkSum(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return Arrays.copyOf(mac.doFinal(data), 10);
    }

    private static byte[] aesCbc(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(ZERO_IV));
        return cipher.doFinal(data);
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
