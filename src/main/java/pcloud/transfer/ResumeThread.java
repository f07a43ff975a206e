package pcloud.transfer;

/**
 * A thread that resumes an upload; TransferController keeps them by session id.
 */
public class ResumeThread extends Thread
{
}
