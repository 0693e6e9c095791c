/*
 * Streams audio out through an AudioTrack and, when a record block size is set, captures
 * microphone audio through an AudioRecord. Each direction has a Looper thread that owns a Handler
 * for control messages and a pump thread at urgent-audio priority that moves fixed-size blocks.
 * Playback uses playBuffer as a ring of blockCount blocks: blocks between playedBlockCount and
 * queuedBlockCount are pending, and the pump writes them to the track. When the pump catches up,
 * it asks the master for more and waits on feedLock, queuing a silent block if none arrives.
 * Recording fills recordBuffers slots by recordedBlockCount modulo recBlockCount, stamps each
 * block's time and reports the count to the master. initialize must run first because it creates
 * both threads and handlers; the other public methods only post messages.
 */
package com.ixbeno.dartplayer;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.util.Arrays;

class SoundDevice {
	/**
	 * Set in initialize and then called from the pump threads, the listener callbacks and the
	 * handlers.
	 */
	private DartService theMaster;
	/**
	 * Passed as the link id in every feed and unload call made to the master.
	 */
	private int ourId;
	/**
	 * Created on the play thread while it handles PERFORM_INITIALIZATION, so it is null until
	 * initialize has run.
	 */
	public AudioTrack play;
	private Handler playHandler;
	/**
	 * Stays 0 unless the track fails to initialize, in which case the play thread sets it to -1
	 * before opening startupLock.
	 */
	private int playInitReturn;
	/**
	 * The exit flag makes the pump release the track and end; the stop flag only ends the current
	 * playing session.
	 */
	private boolean playPumpExit;
	private boolean playPumpStop;
	private Thread playPump;
	private Thread playThread;
	/**
	 * The difference between the queued and played counts is the number of pending blocks, which
	 * should not exceed blockCount; both counts select ring slots modulo blockCount.
	 */
	public int queuedBlockCount;
	public int playedBlockCount;
	/**
	 * Frames per block, compared with the track's playback head position, which counts frames.
	 */
	private int samplesPerBlock;
	private int playoutSafetyCount;
	/**
	 * With blockCount 4, playedBlockCount 3 and queuedBlockCount 7, four blocks are pending, so
	 * the ring is full.
	 */
	public boolean playBufferIsFull() {
		return playPumpStop || queuedBlockCount >= playedBlockCount + blockCount;

	}
	/**
	 * The marker and periodic techniques count blocks in a position listener; the read-size
	 * technique counts each full block read by the record pump.
	 */
	final int USE_RECORD_MARKER_TECHNIQUE = 1;
	final int USE_RECORD_PERIODIC_TECHNIQUE = 2;
	final int USE_READ_SIZE_TECHNIQUE = 3;
	public AudioRecord record;
	private Handler recordHandler;
	private int recordInitReturn;
	private boolean recordPumpExit;
	private boolean recordPumpStop;
	private Thread recordPump;
	private Thread recordThread;
	/**
	 * pulledBlockCount is only reset here, on RECORD; recordedBlockCount counts captured blocks
	 * and picks the ring slot.
	 */
	public int pulledBlockCount;
	public int recordedBlockCount;
	public SparseArray <ByteBuffer> recordBuffers;
	/**
	 * Uptime in milliseconds at which each ring slot was counted, indexed like recordBuffers.
	 */
	public long [] recordedBlockTimestamp;
	public byte [] playBuffer;
	public int freq;
	public int inChannelConfig;
	public int outChannelConfig;
	public int format;
	public int blockSize;
	public int recBlockSize;
	public int recBlockCount;
	/**
	 * Grown in initialize until the ring is at least the platform's minimum buffer size.
	 */
	public int blockCount;
	/**
	 * Both handlers share these codes, but each one acts on them for its own device.
	 */
	private final int PERFORM_INITIALIZATION = 0x200001;
	private final int SHUTDOWN_THE_THREAD = 0x200002;
	private final int PLAY = 0x200003;
	private final int RECORD = 0x200004;
	private final int STOP = 0x200005;
	private final int RECORD_UNLOAD_ME = 0x200006;
	/**
	 * The pump asks for data this long before queued audio would run out.
	 */
	private final int FEED_ME_UNDERFLOW_MARGIN_IN_MS = 30;
	private final int PLAYOUT_SAFETY_MAX = 20;
	/**
	 * Read when the record thread starts, so it has to be set before initialize.
	 */
	public int recordTechnique = USE_READ_SIZE_TECHNIQUE;
	private int recMarkerFramesSize;
	private long recStartTime;
	private AudioRecord.OnRecordPositionUpdateListener recordListener;
	/**
	 * Each pump blocks on its wait variable until a PLAY, RECORD or shutdown message opens it.
	 */
	private ConditionVariable recordPumpWait = new ConditionVariable();
	private ConditionVariable playPumpWait = new ConditionVariable();
	public ConditionVariable feedLock = new ConditionVariable();
	private ConditionVariable startupLock = new ConditionVariable();
	private ByteBuffer emptyBuff = ByteBuffer.allocate(blockSize);
	private static final String TAG = "DJNI";

	SoundDevice() {
		Arrays.fill(emptyBuff.array(), (byte)0);
	}

	/**
	 * Returns 0 on success, or -1 or a thread's init code on failure. For example, with a
	 * 7000-byte minimum, blockSize 1024 and blockCount 4, blockCount rises to 7, giving 7168
	 * bytes.
	 */
	public int initialize(DartService master, int linkId) {
		int rv = -1;
		theMaster = master;
		ourId = linkId;
		int minBufferSize = AudioTrack.getMinBufferSize(freq, outChannelConfig, format);
		while (minBufferSize > (blockSize * blockCount)) {
			blockCount++;
		}
		// One silent block, now that blockSize is known
		emptyBuff = ByteBuffer.allocate(blockSize);
		playBuffer = new byte [blockSize * blockCount];
		if (null == playBuffer) {
			Log.i(TAG,"Memory allocation failure for playBuffer");
		}
		else {
			// Frames per block, as the playback head counts them: the block divided by the sample
			// width, 2 bytes for 16-bit PCM and 1 otherwise, and by the channel count.
			samplesPerBlock = blockSize / ((AudioFormat.ENCODING_PCM_16BIT == format) ? 2 : 1) / Integer.bitCount(outChannelConfig);
			// Closing before the thread starts makes block wait for the thread to open the lock
			// after its handler exists; the second close makes the next block wait for the init
			// result.
			startupLock.close();
			startPlayThread();
			startupLock.block();
			startupLock.close();
			Message m = playHandler.obtainMessage();
			m.what = PERFORM_INITIALIZATION;
			playHandler.sendMessage(m);
			startupLock.block();
			if (0 != playInitReturn) {
				rv=playInitReturn;
			}
			else {
				rv=0;
				// When recBlockSize is 0 or less, recordHandler stays null and the record methods
				// do nothing.
				if (recBlockSize > 0) {
					minBufferSize = AudioRecord.getMinBufferSize(freq, inChannelConfig, format);
					while (minBufferSize > (recBlockSize * recBlockCount)) {
						recBlockCount++;
					}
					recordBuffers = new SparseArray<ByteBuffer>();
					if (null == recordBuffers) {
						rv = -1;
						Log.i(TAG,"Memory allocation failure for recordBuffers");
					}
					else {
						// Each ring slot gets its own direct buffer, keyed by its slot index.
						for (int ii=0; ii<recBlockCount; ++ii) {
							ByteBuffer b = ByteBuffer.allocateDirect(recBlockSize * recBlockCount);
							if (null == b) {
								rv = -1;
								Log.i(TAG,"Memory allocation failure for recordBuffers element");
								break;
							}
							recordBuffers.put(ii, b);
						}
						if (0 == rv) {
							recordedBlockTimestamp = new long [recBlockCount];
							// For example, 4096 bytes of 16-bit stereo give 4096 / 2 / 2 = 1024
							// frames per record block.
							recMarkerFramesSize = recBlockSize/((AudioFormat.ENCODING_PCM_16BIT==format)?2:1)/Integer.bitCount(inChannelConfig);
							// Now start up the record thread
							startupLock.close();
							startRecordThread();
							startupLock.block();
							startupLock.close();
							m = recordHandler.obtainMessage();
							m.what = PERFORM_INITIALIZATION;
							recordHandler.sendMessage(m);
							startupLock.block();
							if (0 != recordInitReturn) {
								rv = recordInitReturn;
							}
						}
					}
				}
				else {
					recordHandler = null;
				}
			}
		}
		return rv;
	}
	/**
	 * Pads the ring with silence until queuedBlockCount reaches blockCount. For example, with
	 * blockCount 4 and queuedBlockCount 1, slots 1 to 3 are zeroed and the count becomes 4, so the
	 * pump has a full ring to write before it needs data.
	 */
	public void startPlaying() {
		if (blockCount > queuedBlockCount) {
			ByteBuffer hold = ByteBuffer.wrap(playBuffer);
			while (blockCount > queuedBlockCount) {
				int r = queuedBlockCount % blockCount;
				hold.position(r * blockSize);
				hold.put(emptyBuff.array(), 0, blockSize);
				queuedBlockCount++;
			}
		}
		playHandler.sendEmptyMessage(PLAY);
	}
	/**
	 * Returns at once; the pump drains the pending blocks and then stops the track.
	 */
	public void stopPlaying() {
		playHandler.sendEmptyMessage(STOP);
	}
	public void startRecording() {
		if (null != recordHandler) {
			Message m = recordHandler.obtainMessage();
			m.what = RECORD;
			recordHandler.sendMessage(m);
		}
	}
	public void stopRecording() {
		if (null != recordHandler) {
			Message m = recordHandler.obtainMessage();
			m.what = STOP;
			recordHandler.sendMessage(m);
		}
	}
	/**
	 * Only posts the messages: the play pump releases the track once it wakes, and the record
	 * handler joins its pump.
	 */
	public void close() {
		Message m = playHandler.obtainMessage();
		m.what=SHUTDOWN_THE_THREAD;
		playHandler.sendMessage(m);
		if (null != recordHandler) {
			m = recordHandler.obtainMessage();
			m.what=SHUTDOWN_THE_THREAD;
			recordHandler.sendMessage(m);
		}
	}
	/**
	 * Reports true once every queued block has been written and the track is no longer playing.
	 * While the track still plays, each call lowers playoutSafetyCount, and the track is stopped
	 * when the count reaches zero, at most PLAYOUT_SAFETY_MAX calls after STOP.
	 */
	public boolean playoutComplete() {
		boolean ret = false;
		if (queuedBlockCount <= playedBlockCount) {
			ret = (AudioTrack.PLAYSTATE_PLAYING != play.getPlayState());
			if (!ret) {
				--playoutSafetyCount;
				if (playoutSafetyCount <= 0) {
					play.stop();
				}
			}
		}
		return ret;
	}
	public void startRecordThread() {
		recordThread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				if (USE_RECORD_MARKER_TECHNIQUE == recordTechnique) {
					recordListener = new AudioRecord.OnRecordPositionUpdateListener() {
						@Override
						public void onMarkerReached(AudioRecord track) {
							long timeNow = SystemClock.uptimeMillis();
							long markElapsed = timeNow - recStartTime;
							theMaster.CDartEngineQuickLog(theMaster.m_engineContext,20013,1,recordedBlockCount,(int)markElapsed,0);
							// A first marker that arrives sooner than one block's duration after
							// RECORD is only logged and not counted; 1024 frames at 16000 Hz gives
							// 64 ms.
							if (0 == recordedBlockCount && markElapsed < (recMarkerFramesSize*1000) / freq) {
								theMaster.CDartEngineQuickLog(theMaster.m_engineContext,20012,1,(int)markElapsed,0,0);
							}
							else {
								recordedBlockTimestamp[recordedBlockCount % recBlockCount] = timeNow;
								++recordedBlockCount;
								// The marker fires once, so it is re-armed at the next block
								// boundary, the end of the block after the one just counted.
								record.setNotificationMarkerPosition(recMarkerFramesSize * (recordedBlockCount + 1));
								theMaster.CDartEngineAudioUnloadMe(theMaster.m_engineContext,ourId,recordedBlockCount);
								theMaster.returnToEngineProcessing();
							}
						}
						@Override
						public void onPeriodicNotification(AudioRecord track) {
							theMaster.CDartEngineQuickLog(theMaster.m_engineContext,20013,2,recordedBlockCount,0,0);
						}
					};
				}
				else if (USE_RECORD_PERIODIC_TECHNIQUE == recordTechnique) {
					recordListener = new AudioRecord.OnRecordPositionUpdateListener() {
						@Override
						public void onMarkerReached(AudioRecord track) {
							theMaster.CDartEngineQuickLog(theMaster.m_engineContext,20013,3,recordedBlockCount,0,0);
						}
						@Override
						public void onPeriodicNotification(AudioRecord track) {
							long timeNow = SystemClock.uptimeMillis();
							long markElapsed = timeNow - recStartTime;
							// Applies the same early-first-block filter, but a periodic
							// notification repeats, so nothing needs re-arming.
							if (0 != recordedBlockCount || markElapsed >= (recMarkerFramesSize*1000) / freq) {
								recordedBlockTimestamp[recordedBlockCount % recBlockCount] = timeNow;
								++recordedBlockCount;
								if(theMaster.CDartEngineAudioUnloadMe(theMaster.m_engineContext,ourId,recordedBlockCount)!=0) {
									Log.i(TAG,"very bad");
								}
								theMaster.returnToEngineProcessing();
							}
						}
					};
				}
				// The no-argument Handler binds to this thread's looper, which Looper.prepare
				// created; the listener callbacks are delivered here too.
				recordHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case PERFORM_INITIALIZATION:
							{
								AudioManager audioManager = (AudioManager) theMaster.getSystemService(Context.AUDIO_SERVICE);
								audioManager.setMode(AudioManager.MODE_NORMAL);
								// The recorder's buffer covers the whole ring of record blocks.
								record = new AudioRecord(MediaRecorder.AudioSource.MIC,
										freq,
										inChannelConfig,
										format,
										recBlockCount * recBlockSize);
								boolean didInit = false;
								if (null != record && AudioRecord.STATE_INITIALIZED == record.getState()) {
									// The do-while(false) lets a failed notification setup break
									// out to the failure branch.
									do {
										if (USE_RECORD_MARKER_TECHNIQUE == recordTechnique) {
											if (0 != record.setNotificationMarkerPosition(recMarkerFramesSize)) {
												Log.i(TAG,"Error setting marker notification on record");
												break;
											}
											record.setRecordPositionUpdateListener(recordListener, recordHandler);
										}
										if (USE_RECORD_PERIODIC_TECHNIQUE == recordTechnique) {
											if (0 != record.setPositionNotificationPeriod(recMarkerFramesSize)) {
												Log.i(TAG,"Error setting position notification on record");
												break;
											}
											record.setRecordPositionUpdateListener(recordListener, recordHandler);
										}
										didInit = true;
									} while(false);
									// The pump starts only after a good init, and it waits on
									// recordPumpWait until RECORD.
									if (didInit) {
										recordInitReturn = 0;
										startupLock.open();
										recordPumpStop = false;
										recordPumpExit = false;
										recordPumpWait.close();
										recordPump.start();
									}
									else {
										// Quitting the looper ends this thread; initialize reads
										// -1 once startupLock opens.
										recordInitReturn = -1;
										record.release();
										startupLock.open();
										Looper.myLooper().quit();
									}
								}
								else{
									recordInitReturn = -1;
									startupLock.open();
									Looper.myLooper().quit();
								}
							}
							break;
						case SHUTDOWN_THE_THREAD:
							// Setting both flags ends the pump's read loop, and the open wait then
							// sends it to the exit branch.
							recordPumpStop = true;
							recordPumpExit = true;
							recordPumpWait.open();
							// The pump may still be reading: it releases the recorder as it
							// leaves, so this waits for it.
							try {
								recordPump.join();
							} catch (InterruptedException e) {
							}
							Looper.myLooper().quit();
							break;
						case RECORD:
							// Resets the counts and stamps the start time that the listeners use
							// to filter an early first block.
							recordedBlockCount = 0;
							pulledBlockCount = 0;
							recordPumpStop = false;
							recordPumpExit = false;
							recStartTime = SystemClock.uptimeMillis();
							recordPumpWait.open();
							break;
						case STOP:
							recordPumpStop = true;
							break;
						case RECORD_UNLOAD_ME:
							// The count is read when this message is handled, so it may already be
							// ahead of the block that posted it.
							theMaster.CDartEngineAudioUnloadMe(theMaster.m_engineContext,ourId,recordedBlockCount);
							theMaster.CDartEngineQuickLog(theMaster.m_engineContext,900000,recordedBlockCount,0,0,0);
							theMaster.returnToEngineProcessing();
							break;
						default:
							super.handleMessage(msg);
						}
					}
				};

				recordPump = new Thread() {
					@Override
					public void run() {
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
						while (true)
						{
							// Closing right after waking makes each open allow only one pass.
							recordPumpWait.block();
							recordPumpWait.close();
							if (recordPumpExit)
							{
								record.release();
								break;
							}
							record.startRecording();
							while (!recordPumpStop) {
								int readElement = recordedBlockCount % recBlockCount;
								ByteBuffer b = recordBuffers.get(readElement);
								b.position(0);
								int firstRead = -1;
								// Reads until the block is full; a negative return from
								// AudioRecord.read ends the loop with the slot only partly filled.
								for (int ll=0; ll < recBlockSize; ll += firstRead)
								{
									firstRead = record.read(b, recBlockSize-ll);
									if (firstRead < 0)
									{
										break;
									}
								}
								// The other techniques count blocks in their listeners instead.
								if (USE_READ_SIZE_TECHNIQUE == recordTechnique) {
									long timeNow = SystemClock.uptimeMillis();
									recordedBlockTimestamp[readElement] = timeNow;
									++recordedBlockCount;
									recordHandler.sendEmptyMessage(RECORD_UNLOAD_ME);
								}
							}
							// Stopped: the microphone is let go until the next RECORD
							record.stop();
						}
					}
				};
				recordPump.setDaemon(true);
				startupLock.open();
				Looper.loop();
			}
		};
		recordThread.setDaemon(true);
		recordThread.start();
	}

	public void startPlayThread() {
		playThread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				playHandler = new Handler(Looper.myLooper()) {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case PERFORM_INITIALIZATION:
							// In stream mode, the track's buffer is sized to hold the whole ring.
							play = new AudioTrack(AudioManager.STREAM_MUSIC,
									freq,
									outChannelConfig,
									format,
									blockCount * blockSize,
									AudioTrack.MODE_STREAM);
							if (null != play && AudioTrack.STATE_INITIALIZED == play.getState()) {
								// The counters are reset before startupLock opens, so initialize
								// returns with an empty ring.
								queuedBlockCount = playedBlockCount = 0;
								startupLock.open();
								playPumpStop = false;
								playPumpExit = false;
								playPumpWait.close();
								feedLock.close();
								playPump.start();
							}
							else{
								playInitReturn = -1;
								if (null != play) {
									play.release();
								}
								startupLock.open();
								Looper.myLooper().quit();
							}
							break;
						case SHUTDOWN_THE_THREAD:
							// Both variables are opened so that a pump waiting on either one wakes
							// and exits; this looper quits without joining the pump.
							playPumpStop = true;
							playPumpExit = true;
							feedLock.open();
							playPumpWait.open();
							Looper.myLooper().quit();
							break;
						case PLAY:
							playPumpStop = false;
							playPumpExit = false;
							playPumpWait.open();
							break;
						case STOP:
							theMaster.CDartEngineQuickLog(theMaster.m_engineContext,20010,0,0,0,0);
							// Opening feedLock lets a pump that is waiting for data see the stop
							// flag at once.
							playoutSafetyCount = PLAYOUT_SAFETY_MAX;
							playPumpStop = true;
							feedLock.open();
							break;
						default:
							super.handleMessage(msg);
						}
					}
				};
				playPump = new Thread() {
					@Override
					public void run() {
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
						while (true)
						{
							playPumpWait.block();
							playPumpWait.close();
							if (playPumpExit)
							{
								play.release();
								break;
							}
							for(;;)
							{
								// Closed before the checks, so an open that arrives while they run
								// still wakes the block below.
								feedLock.close();
								// Loops only while playing with nothing pending; before play() is
								// called, the state is not playing, so queued blocks are written
								// straight away.
								while (!playPumpStop &&
									   AudioTrack.PLAYSTATE_PLAYING == play.getPlayState() &&
									   playedBlockCount >= queuedBlockCount)
								{
									int outstandingSamples = queuedBlockCount * samplesPerBlock;
									int playPosition = play.getPlaybackHeadPosition();
									// For example, 10 queued blocks of 1024 frames give 10240
									// frames; with the head at 9000 and freq 44100, (1240 * 1000)
									// / 44100 = 28 ms, which is under the 30 ms margin, so the
									// feed call is made directly.
									int timeBeforeNoMoreData = ((outstandingSamples - playPosition) * 1000) / freq;
									if (null != theMaster && null != theMaster.m_messageHandler)
									{
										int timeBeforeUnderflowMargin = timeBeforeNoMoreData-FEED_ME_UNDERFLOW_MARGIN_IN_MS;
										if (timeBeforeUnderflowMargin < 0)
										{
											theMaster.CDartEngineAudioFeedMe(theMaster.m_engineContext,ourId,0,0);
											theMaster.returnToEngineProcessing();
										}
										else
										{
											// The message carries the uptime at which the
											// underflow margin will be reached.
											Message m = theMaster.m_messageHandler.obtainMessage(DartService.AUDIO_FEED_MSG, ourId, 0);
											m.obj = SystemClock.uptimeMillis() + timeBeforeUnderflowMargin;
											theMaster.m_messageHandler.sendMessage(m);
											theMaster.returnToEngineProcessing();
										}
									}
									// Waits up to the remaining play time; on timeout, a silent
									// block keeps the track supplied.
									if (false == feedLock.block(timeBeforeNoMoreData))
									{
										if (null != theMaster)
										{
											theMaster.CDartEngineQuickLog(theMaster.m_engineContext,20014,ourId,0,0,0);
										}
										// Timeout
										synchronized(this) {
											if (!playBufferIsFull())
											{
												int startByte = ((queuedBlockCount % blockCount) * blockSize);
												Arrays.fill(playBuffer,startByte , startByte+blockSize, (byte)0);
												++queuedBlockCount;
											}
										}

									}
								}
								// This is reached only after a stop and once no blocks are
								// pending.
								if (playPumpStop && playedBlockCount >= queuedBlockCount)
								{
									// Let the track play out what is queued before stopping it
									int count = 12; // 12 * 250 = 3 sec timeout
									do {
										try {
											sleep(250);
										} catch (InterruptedException e) {
										}
										int position = play.getPlaybackHeadPosition();
										// Ends when the head reaches the last queued frame or when
										// the polls run out.
										if (--count <= 0 || position >= samplesPerBlock*queuedBlockCount - 1) {
											break;
										}
									} while (true);
									play.stop();
									// Resetting the counters means the next session calls play()
									// again after its first write.
									queuedBlockCount = playedBlockCount = 0;
									break;
								}
								try {
									int startByte = ((playedBlockCount % blockCount) * blockSize);
									// Writes the oldest pending block; a short or negative result
									// is reported as -2, and the block is still counted as played.
									int result = play.write(playBuffer, startByte, blockSize);
									if (result != blockSize)
									{
										theMaster.CDartEngineQuickLog(theMaster.m_engineContext,20009,3,queuedBlockCount,playedBlockCount,result);
										theMaster.CDartEngineAudioFeedMe(theMaster.m_engineContext,ourId, -2, 0);
										theMaster.returnToEngineProcessing();
									}
									++playedBlockCount;
									// The track starts only after its first block has been
									// written.
									if (1 == playedBlockCount)
									{
										play.play();
									}
								} catch (Exception bwx) {
									// On an exception the played count does not advance, so the
									// same block is written again on the next pass.
									theMaster.CDartEngineAudioFeedMe(theMaster.m_engineContext,ourId, -3, 0);
									theMaster.returnToEngineProcessing();
								}
							}
						}
					}
				};
				playPump.setDaemon(true);
				playPump.setName("PlayPump");
				startupLock.open();
				Looper.loop();
			}
		};
		playThread.setDaemon(true);
		playThread.setName("PlayThread");

		playThread.start();
	}

}
