package pcloud.transfer;

/**
 * A thread that sends an upload; TransferController keeps them by session id.
 */
public class SenderThread extends Thread
{
}
