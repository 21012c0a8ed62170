/*
 * Runs the shared part of one side of an SSL/TLS handshake and leaves building and parsing
 * messages to subclasses through createHandshakeMessage, processRecord and processMessage.
 * readRecords splits incoming bytes into handshake messages, each with a 4-byte header, and passes
 * each one to processRecord. startHandshake and sendFinished write through the shared output
 * stream. Once a pre-master secret is known, deriveKeys turns it into a master secret and a key
 * block, and the create* methods then build ciphers and MACs from key fields that can each be used
 * once. Static setup reads three system properties into the protocol, cipher and strict-mode
 * settings, and delegated tasks such as DeferredWriteTask let key generation run when a caller
 * chooses.
 */
package com.ibm.jsse2;

import com.ibm.jsse2.util.ReadBuffer;
import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

abstract class Handshaker implements ProtocolState {

   ProtocolVersion protocolVersion;
   HandshakeParams params;
   /**
    * Decides which key material counts as read and which as write: a client reads with the
    * server's keys and writes with its own, and a server does the reverse.
    */
   final boolean isClient;
   Transport connection;
   CipherSpec spec;
   RecordInput input;
   SimpleHandshakeOutputStream output;
   /**
    * Holds -1 before the handshake starts; startHandshake sets it to the type code of the first
    * message it sends, and isStarted checks for any value of zero or more.
    */
   int state;
   /**
    * Only isHandshakeDone reads this, for resumed sessions; nothing in this class assigns it, so
    * it stays -1 unless a subclass changes it.
    */
   int previousState = -1;
   EngineImpl engine;
   /**
    * Both randoms feed the master-secret and key-block derivations, so they must be set before
    * deriveKeys or generateKeyBlock runs.
    */
   RandomValue clientRandom;
   RandomValue serverRandom;
   KeyBlock keyBlock;
   boolean resumed;
   /**
    * Deferred tasks keyed by name; the linked map keeps insertion order, so nextDelegatedTask
    * hands out the oldest pending task first.
    */
   LinkedHashMap delegatedTasks = new LinkedHashMap();
   /**
    * These two digests are shared by the master-secret, key-block and PRF code; each use must
    * finish its updates and call digest(), which resets the digest, before another use starts, or
    * the hashes mix.
    */
   private MessageDigest md5Digest;
   private MessageDigest sha1Digest;
   SuiteFilter suiteFilter;
   ReadBuffer readBuffer;
   CipherSuite cipherSuite;
   CipherSuite.Kind kind;
   boolean needsCheck;
   boolean enabled;
   /**
    * Set by readRecords when the buffer ends partway through a message, and cleared at the start
    * of each call.
    */
   boolean incomplete;
   /**
    * Becomes true only at the end of generateKeyBlock; hasFinished reports it.
    */
   private boolean hashesReady;
   /**
    * Slices of the key block. Each create* method uses one pair and then sets it to null, so each
    * cipher or MAC can be built only once per generateKeyBlock call.
    */
   private byte[] clientKey;
   private byte[] serverKey;
   private byte[] clientIv;
   private byte[] serverIv;
   private byte[] clientMacSecret;
   private byte[] serverMacSecret;
   /**
    * Every use checks first that debug is not null and then asks Debug.isOn for the specific
    * option.
    */
   static final Debug debug;
   /**
    * Set once at class load from a system property to one of PROTOCOL_AUTO through PROTOCOL_3; any
    * text that is not recognized leaves PROTOCOL_AUTO.
    */
   static int protocolOverride = 0;
   static final int PROTOCOL_AUTO = 0;
   static final int PROTOCOL_1 = 1;
   static final int PROTOCOL_2 = 2;
   static final int PROTOCOL_3 = 3;
   /**
    * Set the same way from the second property, to one of CIPHER_AUTO through CIPHER_3, with
    * CIPHER_AUTO for text that is not recognized.
    */
   static int cipherOverride = 0;
   static final int CIPHER_AUTO = 0;
   static final int CIPHER_1 = 1;
   static final int CIPHER_2 = 2;
   static final int CIPHER_3 = 3;
   /**
    * True only when the third property matches its single accepted value, ignoring case.
    */
   static boolean strictMode;
   /**
    * Text for messages and debug options, built once at class load by passing each literal through
    * unmask and then decode. Code reads entries by position, so reordering the array would change
    * every message that uses it.
    */
   private static final String[] stringTable = new String[]{decode(unmask("")), decode(unmask("")), decode(unmask("")),
         decode(unmask("")),
         decode(unmask("")),
         decode(unmask("")), decode(unmask("")),
         decode(unmask("")),
         decode(unmask("")), decode(unmask("")),
         decode(unmask("")),
         decode(unmask("")),
         decode(unmask("")), decode(unmask("")),
         decode(unmask("")), decode(unmask("")), decode(unmask("")),
         decode(unmask("")),
         decode(unmask("")), decode(unmask("")),
         decode(unmask("")), decode(unmask("")),
         decode(unmask("")),
         decode(unmask("")), decode(unmask("")),
         decode(unmask("")), decode(unmask("")), decode(unmask("")),
         decode(unmask("")), decode(unmask("")), decode(unmask("")),
         decode(unmask("")), decode(unmask("")),
         decode(unmask("")), decode(unmask("")),
         decode(unmask("")), decode(unmask("")), decode(unmask("")),
         decode(unmask("")), decode(unmask("")), decode(unmask("")),
         decode(unmask("")), decode(unmask("")), decode(unmask("")),
         decode(unmask("")), decode(unmask("")),
         decode(unmask("")),
         decode(unmask("")), decode(unmask("")),
         decode(unmask("")), decode(unmask("")),
         decode(unmask("")),
         decode(unmask("")), decode(unmask("")), decode(unmask("")),
         decode(unmask("")), decode(unmask("")), decode(unmask("")),
         decode(unmask("")),
         decode(unmask("")), decode(unmask("")), decode(unmask("")),
         decode(unmask("")), decode(unmask("")),
         decode(unmask("")),
         decode(unmask(""))};


   static {
      // The order of the static setup matters: debug must be assigned before the setting checks
      // below test it.
      debug = Debug.getInstance(decode(unmask("")));
      // The property reads run inside doPrivileged, so they use this class's own permissions
      // rather than those of less privileged callers on the stack.
      String[] settings = (String[]) AccessController.doPrivileged(new PrivilegedAction() {
         // Property names and defaults, each built by decodeName when the anonymous class is
         // loaded.
         private static final String[] decoded = new String[]{decodeName(""), decodeName(""), decodeName(""), decodeName(""), decodeName(""), decodeName("")};


         public Object run() {
            // Element 0 feeds protocolOverride, element 1 cipherOverride and element 2 strictMode;
            // each getProperty returns its paired default when the property is not set.
            String[] values = new String[]{System.getProperties().getProperty(decoded[5], decoded[3]), System.getProperties().getProperty(decoded[4], decoded[2]), System.getProperties().getProperty(decoded[1], decoded[0])};
            return values;
         }

         // Flips each char with a key chosen by position modulo 5, so position 4 uses key 1 and
         // position 5 starts again at 28; the result is interned.
         private static String decodeName(String masked) {
            char[] buf = masked.toCharArray();
            for(int pos = 0; pos < buf.length; pos++) {
               int key;
               switch(pos % 5) {
               case 0:
                  key = 28;
                  break;
               case 1:
                  key = 38;
                  break;
               case 2:
                  key = 39;
                  break;
               case 3:
                  key = 97;
                  break;
               default:
                  key = 1;
               }

               buf[pos] = (char)(buf[pos] ^ key);
            }
            return (new String(buf)).intern();
         }
      });
      // Comparisons ignore case and the first match wins; any other value keeps PROTOCOL_AUTO and,
      // with the debug option on, prints the raw setting after a prefix.
      if(settings[0].equalsIgnoreCase(decode(unmask("")))) {
         protocolOverride = 1;
         if(debug != null && Debug.isOn(decode(unmask("")))) {
            System.out.println(decode(unmask("")));
         }
      } else if(settings[0].equalsIgnoreCase(decode(unmask("")))) {
         protocolOverride = 2;
         if(debug != null && Debug.isOn(decode(unmask("")))) {
            System.out.println(decode(unmask("")));
         }
      } else if(settings[0].equalsIgnoreCase(decode(unmask("")))) {
         protocolOverride = 0;
         if(debug != null && Debug.isOn(decode(unmask("")))) {
            System.out.println(decode(unmask("")));
         }
      } else if(settings[0].equalsIgnoreCase(decode(unmask("")))) {
         protocolOverride = 3;
         if(debug != null && Debug.isOn(decode(unmask("")))) {
            System.out.println(decode(unmask("")));
         }
      } else {
         protocolOverride = 0;
         if(debug != null && Debug.isOn(decode(unmask("")))) {
            System.out.println(stringTable[65] + settings[0]);
         }
      }

      // Same pattern for the cipher setting: four accepted values, and anything else falls back to
      // CIPHER_AUTO and is printed when debugging is on.
      if(settings[1].equalsIgnoreCase(decode(unmask("")))) {
         cipherOverride = 0;
         if(debug != null && Debug.isOn(decode(unmask("")))) {
            System.out.println(decode(unmask("")));
         }
      } else if(settings[1].equalsIgnoreCase(decode(unmask("")))) {
         cipherOverride = 1;
         if(debug != null && Debug.isOn(decode(unmask("")))) {
            System.out.println(decode(unmask("")));
         }
      } else if(settings[1].equalsIgnoreCase(decode(unmask("")))) {
         cipherOverride = 2;
         if(debug != null && Debug.isOn(decode(unmask("")))) {
            System.out.println(decode(unmask("")));
         }
      } else if(settings[1].equalsIgnoreCase(decode(unmask("")))) {
         cipherOverride = 3;
         if(debug != null && Debug.isOn(decode(unmask("")))) {
            System.out.println(decode(unmask("")));
         }
      } else {
         cipherOverride = 0;
         if(debug != null && Debug.isOn(decode(unmask("")))) {
            System.out.println(stringTable[64] + settings[1]);
         }
      }

      // Any value other than the single accepted one turns strict mode off.
      if(settings[2].equalsIgnoreCase(decode(unmask("")))) {
         strictMode = true;
         if(debug != null && Debug.isOn(decode(unmask("")))) {
            System.out.println(decode(unmask("")));
         }
      } else {
         strictMode = false;
         if(debug != null && Debug.isOn(decode(unmask("")))) {
            System.out.println(decode(unmask("")));
         }
      }

   }

   /**
    * The order here matters: spec must exist before setParams, which gives it to the new output
    * and input streams. The connection must be set before readBuffer and the monitor registration
    * use it. The suite starts as NULL_SUITE and state as -1, so isStarted is false until
    * startHandshake runs.
    */
   Handshaker(Transport connection, EngineImpl engine, HandshakeParams params, boolean keepDebugTrackingOn, boolean isClient) {
      this.readBuffer = null;
      this.engine = engine;
      this.connection = connection;
      this.isClient = isClient;
      this.enabled = true;
      this.hashesReady = false;
      this.setCipherSuite(CipherSuite.NULL_SUITE);
      this.md5Digest = Digests.newMD5();
      this.sha1Digest = Digests.newSHA();
      this.spec = new CipherSpec(keepDebugTrackingOn);
      this.setParams(params);
      this.readBuffer = new ReadBufferImpl(this.connection, true);
      connection.getContext().monitor.register(this.spec);
      this.state = -1;
   }

   /**
    * Needs output to exist, so it must come after setParams; it keeps this object, the connection
    * and outgoing records on the same version.
    */
   void setVersion(ProtocolVersion newVersion) {
      this.protocolVersion = newVersion;
      this.connection.setVersion(newVersion);
      this.output.buffer.setVersion(newVersion);
   }

   /**
    * Replaces output and input with new objects bound to the current spec. Records use the
    * protocol version, and the hello version is passed separately to the output stream.
    */
   void setParams(HandshakeParams params) {
      this.params = params;
      this.protocolVersion = params.protocolVersion;
      ProtocolVersion version = params.helloVersion;
      this.output = new SimpleHandshakeOutputStream(this.protocolVersion, version, this.spec, this.connection);
      this.input = new RecordInput(this.spec);
      this.connection.getContext().monitor.register(version);
   }

   /**
    * Keeps kind in step with the suite; assigning cipherSuite only through here keeps the two from
    * disagreeing.
    */
   void setCipherSuite(CipherSuite suite) {
      this.cipherSuite = suite;
      this.kind = suite.kind;
   }

   /**
    * suiteFilter is not assigned in this class, so it must be set before either check runs;
    * isSuiteValid also requires support for the given version.
    */
   boolean isSuiteAllowed(CipherSuite candidate) {
      return this.suiteFilter.permits(candidate) && candidate.isAvailable();
   }

   boolean isSuiteValid(CipherSuite candidate, ProtocolVersion v) {
      return this.isSuiteAllowed(candidate) && candidate.isSupported(v);
   }

   void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   /**
    * Reports closed when no connection is attached.
    */
   final boolean isConnectionOpen() {
      return this.connection != null?this.connection.isOpen():false;
   }

   /**
    * A client reads with the server key and IV, and a server with the client's; the used fields
    * are then nulled, so a second call before another generateKeyBlock passes null key material.
    */
   BulkCipher createReadCipher() throws NoSuchAlgorithmException {
      BulkCipher cipher;
      CipherSuite.CipherFactory factory = this.cipherSuite.cipherFactory;
      if(this.isClient) {
         cipher = factory.newCipher(this.protocolVersion, this.serverKey, this.serverIv, false);
         this.serverKey = this.serverIv = null;
      } else {
         cipher = factory.newCipher(this.protocolVersion, this.clientKey, this.clientIv, false);
         this.clientKey = this.clientIv = null;
      }

      return cipher;
   }

   /**
    * The write side mirrors this: each side encrypts with its own key and IV, which are cleared
    * once used.
    */
   BulkCipher createWriteCipher() throws NoSuchAlgorithmException {
      BulkCipher cipher;
      CipherSuite.CipherFactory factory = this.cipherSuite.cipherFactory;
      if(this.isClient) {
         cipher = factory.newCipher(this.protocolVersion, this.clientKey, this.clientIv, true);
         this.clientKey = this.clientIv = null;
      } else {
         cipher = factory.newCipher(this.protocolVersion, this.serverKey, this.serverIv, true);
         this.serverKey = this.serverIv = null;
      }

      return cipher;
   }

   /**
    * MACs follow the same rule as ciphers: verify with the peer's secret, and clear the field once
    * the MAC is built.
    */
   MacAlgorithm createReadMac() throws NoSuchAlgorithmException {
      MacAlgorithm mac;
      CipherSuite.MacFactory factory = this.cipherSuite.macFactory;
      if(this.isClient) {
         mac = factory.newMac(this.protocolVersion, this.serverMacSecret);
         this.serverMacSecret = null;
      } else {
         mac = factory.newMac(this.protocolVersion, this.clientMacSecret);
         this.clientMacSecret = null;
      }

      return mac;
   }

   MacAlgorithm createWriteMac() throws NoSuchAlgorithmException {
      MacAlgorithm mac;
      CipherSuite.MacFactory factory = this.cipherSuite.macFactory;
      if(this.isClient) {
         mac = factory.newMac(this.protocolVersion, this.clientMacSecret);
         this.clientMacSecret = null;
      } else {
         mac = factory.newMac(this.protocolVersion, this.serverMacSecret);
         this.serverMacSecret = null;
      }

      return mac;
   }

   /**
    * A full handshake is done once state is 20; a resumed one also needs previousState to be 20,
    * so a resumed session with state 20 and previousState -1 is not yet done.
    */
   boolean isHandshakeDone() {
      if(!this.resumed) {
         switch(this.state) {
         case 20:
            return true;
         default:
            return false;
         }
      } else {
         switch(this.state) {
         case 20:
            switch(this.previousState) {
            case 20:
               return true;
            default:
               return false;
            }
         default:
            return false;
         }
      }
   }

   KeyBlock getKeyBlock() {
      return this.keyBlock;
   }

   /**
    * The header is a type byte and a 3-byte length. When a message is split across buffers, the
    * input is rewound to its header and incomplete is set, so the caller must supply more data and
    * call again. For example, with 10 bytes left and a header giving length 8, only 6 body bytes
    * remain, so the loop stops and all 10 bytes stay unread.
    */
   void readRecords(InputBuffer buffer) throws IOException {
      this.incomplete = false;
      this.input.setInput(buffer);

      while(this.input.available() > 0) {
         this.input.mark(4);
         byte type = (byte)this.input.getInt8();
         int length = this.input.getInt24();
         if(this.input.available() < length) {
            // Wait for the rest of the message.
            this.input.reset();
            this.incomplete = true;
            break;
         }

         // For type 0, processRecord sees the cursor back at the header, and the whole message, 4
         // + length bytes, is skipped afterwards. Other types are marked at the start of the body,
         // and ignoreRemaining drops any body bytes processRecord leaves unread.
         if(type == 0) {
            this.input.reset();
            this.processRecord(type, length);
            this.input.skipBytes(4 + length);
         } else {
            this.input.mark(length);
            this.processRecord(type, length);
            this.input.ignoreRemaining();
         }
      }
   }

   boolean isStarted() {
      return this.state >= 0;
   }

   /**
    * Only the first call sends anything, because state leaves -1 here. The write and flush come
    * before the assignment, so if they throw, state stays -1.
    */
   void startHandshake() throws IOException {
      if(this.state < 0) {
         HandshakeMessage message = this.createHandshakeMessage();

         if(debug != null && Debug.isOn(stringTable[27])) {
            message.print(System.out);
         }

         message.write(this.output);
         this.output.flush();
         this.state = message.messageType();
      }

   }

   abstract HandshakeMessage createHandshakeMessage() throws SSLException;

   abstract void processRecord(byte type, int length) throws IOException;

   abstract void processMessage(byte type) throws SSLProtocolException, IOException;

   /**
    * Flushing first sends any queued handshake messages under the old write keys. Holding the
    * write lock keeps other records from landing between the change-cipher-spec record and the
    * Finished message. changeWriteCiphers runs between the two, so Finished goes out under the new
    * keys.
    */
   void sendFinished(HandshakeMessage.Finished finished) throws IOException {
      this.output.flush();
      synchronized(this.connection.getWriteLock()) {
         // A change cipher spec record goes out before the message itself.
         RecordBuffer buffer = new RecordBuffer((byte)20);

         buffer.setVersion(this.protocolVersion);
         // The change-cipher-spec record body is the single byte 1.
         buffer.write(1);
         this.connection.writeRecord(buffer);
         this.connection.changeWriteCiphers();
         if(debug != null && Debug.isOn(stringTable[19])) {
            finished.print(System.out);
         }

         finished.write(this.output);
         this.output.flush();
      }
   }

   /**
    * keyBlock must already exist, because the master secret is stored in it before the key block
    * is generated from the same bytes.
    */
   void deriveKeys(byte[] preMasterKey) {
      byte[] master = this.computeMasterSecret(preMasterKey);
      this.keyBlock.setMasterSecret(master);
      this.generateKeyBlock(master);
   }

   /**
    * The result is always 48 bytes. The PRF fills it for TLS 1.0 and later and for two suites
    * named in the table; otherwise the loop writes three 16-byte MD5 outputs at offsets 0, 16 and
    * 32.
    */
   private byte[] computeMasterSecret(byte[] preMasterKey) {
      byte[] master = new byte[48];
      if(debug != null && Debug.isOn(stringTable[21])) {
         try {
            HexDumpEncoder encoder = new HexDumpEncoder();
            System.out.println(stringTable[25]);
            System.out.println(stringTable[20]);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            encoder.encodeBuffer(preMasterKey, os);
            System.out.println(os.toString(stringTable[23]));
         } catch (IOException ignored) {
         }
      }

      if(this.protocolVersion.value >= ProtocolVersion.TLS10.value || this.cipherSuite.toString().equals(stringTable[22]) || this.cipherSuite.toString().equals(stringTable[24])) {
         this.computePrf(preMasterKey, Prf.MASTER_SECRET, master);
      } else {
         // SSLv3: each 16-byte block is MD5(secret + SHA("A", "BB", "CCC" + secret + client random + server random)).
         for(int block = 0; block < 3; ++block) {
            byte letter = (byte)(65 + block);

            for(int count = 0; count <= block; ++count) {
               this.sha1Digest.update(letter);
            }

            this.sha1Digest.update(preMasterKey);
            this.sha1Digest.update(this.clientRandom.bytes);
            this.sha1Digest.update(this.serverRandom.bytes);
            this.md5Digest.update(preMasterKey);
            // Calling digest() resets each digest, so the next block starts from an empty state.
            this.md5Digest.update(this.sha1Digest.digest());
            System.arraycopy(this.md5Digest.digest(), 0, master, 16 * block, 16);
         }
      }

      return master;
   }

   /**
    * Seeds with the client random first, as the master secret and the export key expansion
    * require.
    */
   private void computePrf(byte[] secret, byte[] label, byte[] out) {
      Prf.compute(this.md5Digest, this.sha1Digest, secret, label, this.clientRandom.bytes, this.serverRandom.bytes, out);
   }

   /**
    * Key expansion uses the reverse seed order, server random then client random.
    */
   private void computePrfServerRandomFirst(byte[] secret, byte[] label, byte[] out) {
      Prf.compute(this.md5Digest, this.sha1Digest, secret, label, this.serverRandom.bytes, this.clientRandom.bytes, out);
   }

   /**
    * Block layout: client MAC secret, server MAC secret, client key, server key, then client IV
    * and server IV for non-exportable suites only. For example, a 20-byte MAC, 16-byte key and
    * 16-byte IV need 2 * (20 + 16 + 16) = 104 bytes, with the client IV at offset 72 and the
    * server IV at 88.
    */
   void generateKeyBlock(byte[] masterSecret) {
      int macSize = this.cipherSuite.macFactory.size;
      boolean exportable = this.cipherSuite.exportable;
      CipherSuite.CipherFactory factory = this.cipherSuite.cipherFactory;
      int keySize = factory.keySize;
      int ivLength = factory.ivSize;
      int needed = 2 * (macSize + keySize + (exportable?0:ivLength));
      byte[] block = new byte[needed];

      if(this.protocolVersion.value >= ProtocolVersion.TLS10.value || this.cipherSuite.toString().equals(stringTable[58]) || this.cipherSuite.toString().equals(stringTable[51])) {
         this.computePrfServerRandomFirst(masterSecret, Prf.KEY_EXPANSION, block);
      } else {
         // SSLv3 key expansion, 16 bytes per round.
         int round = 0;

         // Each round adds one more repeat of the next letter. For 104 bytes the rounds run from 0
         // to 6, and the last round copies only 104 - 96 = 8 bytes, which Math.min enforces.
         for(int remaining = needed; remaining > 0; remaining -= 16) {
            byte letter = (byte)(65 + round);

            for(int count = 0; count <= round; ++count) {
               this.sha1Digest.update(letter);
            }

            this.sha1Digest.update(masterSecret);
            this.sha1Digest.update(this.serverRandom.bytes);
            this.sha1Digest.update(this.clientRandom.bytes);
            this.md5Digest.update(masterSecret);
            this.md5Digest.update(this.sha1Digest.digest());
            System.arraycopy(this.md5Digest.digest(), 0, block, round * 16, Math.min(remaining, 16));
            ++round;
         }
      }

      this.clientMacSecret = new byte[macSize];
      this.serverMacSecret = new byte[macSize];
      System.arraycopy(block, 0, this.clientMacSecret, 0, macSize);
      System.arraycopy(block, macSize, this.serverMacSecret, 0, macSize);
      this.clientKey = new byte[keySize];
      this.serverKey = new byte[keySize];
      System.arraycopy(block, 2 * macSize, this.clientKey, 0, keySize);
      System.arraycopy(block, 2 * macSize + keySize, this.serverKey, 0, keySize);
      // For exportable suites the IV arrays are allocated here but left unfilled until the
      // expansion step below; when the IV length is zero, both IVs stay null.
      if(ivLength != 0) {
         this.clientIv = new byte[ivLength];
         this.serverIv = new byte[ivLength];
         if(!exportable) {
            System.arraycopy(block, 2 * (macSize + keySize), this.clientIv, 0, ivLength);
            System.arraycopy(block, 2 * (macSize + keySize) + ivLength, this.serverIv, 0, ivLength);
         }
      } else {
         this.clientIv = this.serverIv = null;
      }

      if(exportable) {
         // Exportable suites expand the short keys and derive the IVs from the randoms.
         int keyLength = factory.expandedKeySize;
         // Used below TLS 1.0 unless the suite is one of two named ones. Each final key is MD5
         // over the short key and both randoms, cut to expandedKeySize. Each IV is MD5 over the
         // randoms alone, in client-first order for the client and server-first order for the
         // server.
         if(this.protocolVersion.value < ProtocolVersion.TLS10.value && !this.cipherSuite.toString().equals(stringTable[47]) && !this.cipherSuite.toString().equals(stringTable[44])) {
            this.md5Digest.update(this.clientKey);
            this.md5Digest.update(this.clientRandom.bytes);
            this.md5Digest.update(this.serverRandom.bytes);
            this.clientKey = new byte[keyLength];
            System.arraycopy(this.md5Digest.digest(), 0, this.clientKey, 0, keyLength);
            this.md5Digest.update(this.serverKey);
            this.md5Digest.update(this.serverRandom.bytes);
            this.md5Digest.update(this.clientRandom.bytes);
            this.serverKey = new byte[keyLength];
            System.arraycopy(this.md5Digest.digest(), 0, this.serverKey, 0, keyLength);
            if(ivLength != 0) {
               this.md5Digest.update(this.clientRandom.bytes);
               this.md5Digest.update(this.serverRandom.bytes);
               System.arraycopy(this.md5Digest.digest(), 0, this.clientIv, 0, ivLength);
               this.md5Digest.update(this.serverRandom.bytes);
               this.md5Digest.update(this.clientRandom.bytes);
               System.arraycopy(this.md5Digest.digest(), 0, this.serverIv, 0, ivLength);
            }
         } else {
            // Each short key is stretched with the PRF under its own label. Both IVs come from one
            // PRF output of twice the IV length, made with a null secret and split in half.
            byte[] expanded = new byte[keyLength];
            this.computePrf(this.clientKey, Prf.CLIENT_WRITE_KEY, expanded);
            this.clientKey = expanded;
            expanded = new byte[keyLength];
            this.computePrf(this.serverKey, Prf.SERVER_WRITE_KEY, expanded);
            this.serverKey = expanded;
            if(ivLength != 0) {
               expanded = new byte[2 * ivLength];
               this.computePrf(null, Prf.IV_BLOCK, expanded);
               System.arraycopy(expanded, 0, this.clientIv, 0, ivLength);
               System.arraycopy(expanded, ivLength, this.serverIv, 0, ivLength);
            }
         }
      }

      // Set only after every field is filled, so hasFinished stays false if any step above throws.
      this.hashesReady = true;
      // Dumps the randoms, master secret, MAC secrets and keys; IVs are dumped only when they
      // exist.
      if(debug != null && Debug.isOn(stringTable[48])) {
         try {
            HexDumpEncoder encoder = new HexDumpEncoder();
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            System.out.println(stringTable[52]);
            System.out.println(stringTable[41]);
            encoder.encodeBuffer(this.clientRandom.bytes, byteStream);
            System.out.println(byteStream.toString(stringTable[60]));
            byteStream.reset();
            System.out.println(stringTable[45]);
            encoder.encodeBuffer(this.serverRandom.bytes, byteStream);
            System.out.println(byteStream.toString(stringTable[62]));
            byteStream.reset();
            System.out.println(stringTable[61]);
            encoder.encodeBuffer(masterSecret, byteStream);
            System.out.println(byteStream.toString(stringTable[55]));
            byteStream.reset();
            System.out.println(stringTable[63]);
            encoder.encodeBuffer(this.clientMacSecret, byteStream);
            System.out.println(byteStream.toString(stringTable[57]));
            byteStream.reset();
            System.out.println(stringTable[53]);
            encoder.encodeBuffer(this.serverMacSecret, byteStream);
            System.out.println(byteStream.toString(stringTable[50]));
            byteStream.reset();
            System.out.println(stringTable[56]);
            encoder.encodeBuffer(this.clientKey, byteStream);
            System.out.println(byteStream.toString(stringTable[40]));
            byteStream.reset();
            System.out.println(stringTable[46]);
            encoder.encodeBuffer(this.serverKey, byteStream);
            System.out.println(byteStream.toString(stringTable[43]));
            byteStream.reset();
            if(this.clientIv != null) {
               System.out.println(stringTable[49]);
               encoder.encodeBuffer(this.clientIv, byteStream);
               System.out.println(byteStream.toString(stringTable[59]));
               byteStream.reset();
               System.out.println(stringTable[39]);
               encoder.encodeBuffer(this.serverIv, byteStream);
               System.out.println(byteStream.toString(stringTable[54]));
               byteStream.reset();
            } else {
               System.out.println(stringTable[42]);
            }
         } catch (IOException ignored) {
         }
      }
   }

   boolean hasFinished() {
      return this.hashesReady;
   }

   /**
    * Always throws and never returns normally; the cause is attached with initCause.
    */
   static void throwSSLException(String msg, Throwable cause) throws SSLException {
      SSLException e = new SSLException(msg);
      e.initCause(cause);
      throw e;
   }

   /**
    * Returns the first task with status 0 in insertion order, or null when none is pending; the
    * task stays in the map.
    */
   Runnable nextDelegatedTask() {
      Runnable result = null;
      if(!this.delegatedTasks.isEmpty()) {
         Iterator taskIter = this.delegatedTasks.values().iterator();

         while(taskIter.hasNext()) {
            DeferredTask next = (DeferredTask)taskIter.next();
            if(next.getStatus() == 0) {
               result = (Runnable)next;
               break;
            }
         }
      }

      return result;
   }

   /**
    * Takes the extension from a ClientHello, or else casts the message to ServerHello. A
    * ClientHello must carry only the client's saved verify data, 12 bytes (36 under SSLv3). A
    * ServerHello carries client data then server data, 24 bytes (72 under SSLv3), and each half is
    * checked against what the connection saved.
    */
   void checkRenegotiationInfo(HandshakeMessage message) throws IOException {
      KeyInfo info;
      if(message instanceof HandshakeMessage.ClientHello) {
         info = (KeyInfo)((HandshakeMessage.ClientHello)message).extensions.get(ExtensionType.RENEGOTIATION_INFO);
      } else {
         info = (KeyInfo)((HandshakeMessage.ServerHello)message).extensions.get(ExtensionType.RENEGOTIATION_INFO);
      }

      if(info == null) {
         if(debug != null && Debug.isOn(stringTable[6])) {
            System.out.println(stringTable[17]);
         }

         this.connection.fatalAlert((byte)40, stringTable[14]);
      }

      int dataLength = info.length;
      boolean isVerifyDataLen;
      if(!(message instanceof HandshakeMessage.ClientHello)) {
         if(this.protocolVersion.value == ProtocolVersion.SSL30.value) {
            isVerifyDataLen = dataLength == 72;
         } else {
            isVerifyDataLen = dataLength == 24;
         }
      } else {
         if(this.protocolVersion.value == ProtocolVersion.SSL30.value) {
            isVerifyDataLen = dataLength == 36;
         } else {
            isVerifyDataLen = dataLength == 12;
         }
      }

      if(!isVerifyDataLen) {
         if(debug != null && Debug.isOn(stringTable[9])) {
            System.out.println(stringTable[12] + dataLength + stringTable[2] + this.protocolVersion.name);
         }

         this.connection.fatalAlert((byte)40, stringTable[18] + dataLength + stringTable[15] + this.protocolVersion.name);
      }

      if(message instanceof HandshakeMessage.ClientHello) {
         byte[] received = new byte[dataLength];
         System.arraycopy(info.data, 0, received, 0, dataLength);
         byte[] saved = this.connection.getClientVerifyData();
         if(!Arrays.equals(saved, received)) {
            if(debug != null && Debug.isOn(stringTable[13])) {
               System.out.println(stringTable[5]);
            }

            this.connection.fatalAlert((byte)40, stringTable[11]);
         }
      } else {
         // For a 24-byte ServerHello value, bytes 0 to 11 must match the saved client data and
         // bytes 12 to 23 the saved server data.
         byte[] receivedClient = new byte[dataLength / 2];
         byte[] receivedServer = new byte[dataLength / 2];
         System.arraycopy(info.data, 0, receivedClient, 0, dataLength / 2);
         System.arraycopy(info.data, dataLength / 2, receivedServer, 0, dataLength / 2);
         byte[] savedClient = this.connection.getClientVerifyData();
         byte[] savedServer = this.connection.getServerVerifyData();
         if(!Arrays.equals(savedClient, receivedClient)) {
            if(debug != null && Debug.isOn(stringTable[16])) {
               System.out.println(stringTable[4]);
            }

            this.connection.fatalAlert((byte)40, stringTable[3]);
         }

         if(!Arrays.equals(savedServer, receivedServer)) {
            if(debug != null && Debug.isOn(stringTable[0])) {
               System.out.println(stringTable[10]);
            }

            this.connection.fatalAlert((byte)40, stringTable[8]);
         }
      }

      if(debug != null && Debug.isOn(stringTable[1])) {
         System.out.println(stringTable[7]);
      }
   }

   abstract SSLEngineResult.Status readStatus() throws IOException;

   abstract SSLEngineResult.Status writeStatus() throws IOException;

   boolean isIncomplete() {
      return this.incomplete;
   }

   /**
    * A name not in the map counts as done. Status 0 means pending and 1 means done. Status 2
    * rethrows the task's stored exception, or, if none was stored, an IOException that starts with
    * the task name. Any other status counts as done.
    */
   boolean isTaskDone(String taskName) throws IOException {
      DeferredTask task = (DeferredTask)this.delegatedTasks.get(taskName);
      if(task != null) {
         switch(task.getStatus()) {
         case 0:
            return false;
         case 1:
            return true;
         case 2:
            IOException e = task.getException();
            if(e == null) {
               e = new IOException(taskName + stringTable[26]);
            }

            throw e;
         default:
            return true;
         }
      } else {
         return true;
      }
   }

   /**
    * Maps a state code to its display name from stringTable; any code not listed leaves name
    * empty.
    */
   String getStateName(int state) {
      String name = "";
      switch(state) {
      case -1:
         name = stringTable[29];
         break;
      case 2:
         name = stringTable[37];
         break;
      case 3:
         name = stringTable[34];
         break;
      case 11:
         name = stringTable[28];
         break;
      case 12:
         name = stringTable[31];
         break;
      case 14:
         name = stringTable[33];
         break;
      case 15:
         name = stringTable[30];
         break;
      case 16:
         name = stringTable[36];
         break;
      case 18:
         name = stringTable[32];
         break;
      case 19:
         name = stringTable[35];
         break;
      case 20:
         name = stringTable[38];
         break;
      default:
         break;
      }

      return name;
   }

   void fatalAlert(byte description, String message) throws IOException {
      this.fatalAlert(description, message, null);
   }

   void fatalAlert(byte description, Throwable cause) throws IOException {
      this.fatalAlert(description, null, cause);
   }

   /**
    * Both shorter forms end here, and nothing happens when no connection is attached.
    */
   void fatalAlert(byte description, String message, Throwable cause) throws IOException {
      if(this.connection != null) {
         this.connection.fatalAlert(description, message, cause);
      }
   }

   // A one-character string is first flipped with 0xe; longer ones are left as they are.
   private static char[] unmask(String masked) {
      char[] chars = masked.toCharArray();
      if(chars.length == 1) {
         chars[0] ^= 0xe;
      }

      return chars;
   }

   /**
    * XORs the chars in place with a key chosen by position modulo 5; for example, position 7 gives
    * 7 % 5 = 2 and so key 51. The result is interned, so equal strings share one instance.
    */
   private static String decode(char[] chars) {
      for(int pos = 0; pos < chars.length; pos++) {
         int key;
         switch(pos % 5) {
         case 0:
            key = 67;
            break;
         case 1:
            key = 23;
            break;
         case 2:
            key = 51;
            break;
         case 3:
            key = 35;
            break;
         default:
            key = 14;
         }

         chars[pos] = (char)(chars[pos] ^ key);
      }

      return (new String(chars)).intern();
   }

   /**
    * Key-block generation waiting on a given master secret, handed out through nextDelegatedTask.
    */
   class DeferredWriteTask extends DeferredTask implements Runnable {

      private byte[] masterSecret;
      static final String label;

      static {
         // label is built once when the class loads, by XOR with its own repeating cycle of five
         // keys.
         char[] chars = "".toCharArray();
         for(int pos = 0; pos < chars.length; pos++) {
            int key;
            switch(pos % 5) {
            case 0:
               key = 42;
               break;
            case 1:
               key = 80;
               break;
            case 2:
               key = 108;
               break;
            case 3:
               key = 8;
               break;
            default:
               key = 43;
            }

            chars[pos] = (char)(chars[pos] ^ key);
         }

         label = (new String(chars)).intern();
      }


      /**
       * Keeps a reference to the caller's array; it is not copied.
       */
      DeferredWriteTask(byte[] masterSecret) {
         this.masterSecret = masterSecret;
      }

      /**
       * Acts only while status is 0 and then sets it to 1, so repeated runs do nothing and
       * isTaskDone reports it as done.
       */
      public void run() {
         if(this.status == 0) {
            Handshaker.this.generateKeyBlock(this.masterSecret);
            this.status = 1;
         }

      }
   }
}
