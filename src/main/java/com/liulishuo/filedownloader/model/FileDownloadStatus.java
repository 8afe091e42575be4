/*
 * Defines byte codes for download task states and static checks on them: negative codes are
 * finished states, positive codes are in progress, and 0 marks an invalid state. isKeepAhead and
 * isKeepFlow each take a source and a target code. They decide only when the source is not
 * finished and either differs from the target or is 3 or 5. isKeepAhead accepts most moves and
 * mainly refuses moves back to earlier codes, while isKeepFlow accepts only a short list of next
 * states plus paused and error. No state is held, and every method reads only its arguments or the
 * task's current status.
 */
package com.liulishuo.filedownloader.model;

/**
 *  任务状态判断工具类
 */
public class FileDownloadStatus {
    /**
     * Codes 10 and 11 are the only codes above 6, and isKeepAhead refuses moves into them from any
     * code from 1 through 6.
     */
    public static final byte toLaunchPool = 10;
    public static final byte toFileDownloadService = 11;
    public static final byte pending = 1;
    public static final byte started = 6;
    public static final byte connected = 2;
    public static final byte progress = 3;
    public static final byte blockComplete = 4;
    public static final byte retry = 5;
    /**
     * Codes -1 to -4 are negative, so isOver treats error, paused, completed and warn as finished.
     */
    public static final byte error = -1;
    public static final byte paused = -2;
    public static final byte completed = -3;
    public static final byte warn = -4;
    /**
     * 0 is neither finished nor in progress, since isOver(0) and isIng(0) are both false.
     */
    public static final byte INVALID_STATUS = 0;

    /**
     *
     * 判断状态值是否为负数
     *
     * @param status 任务状态
     * @return 状态值是否小于0.
     */
    public static boolean isOver(final int status) {
        return status < 0;
    }

    /**
     *
     * 判断原状态到目标状态的转换
     *
     * @param from 原状态
     * @param to 目标转换状态
     * @return 判断结果.
     */
    public static boolean isKeepAhead(final int from, final int to) {
        // 状态3和5即使与目标状态相同也要检测
        if ((from == progress || from == retry || from != to) && !isOver(from)) {
            // A move from pending, connected, progress, blockComplete, retry or started back to 10
            // or 11 is refused; for example, isKeepAhead(3, 10) is false.
            if (from >= pending && from <= started && to >= toLaunchPool && to <= toFileDownloadService) {
                return false;
            }
            // A source without its own case here (for example 4, 10 or 11) accepts every target.
            // For example, isKeepAhead(4, 0) is true.
            switch (from) {
                case pending:
                    switch (to) {
                        case INVALID_STATUS:
                            return false;
                        default:
                            return true;
                    }
                case connected:
                    switch (to) {
                        case INVALID_STATUS:
                        case pending:
                        case started:
                            return false;
                        default:
                            return true;
                    }
                case progress:
                    switch (to) {
                        case INVALID_STATUS:
                        case pending:
                        case connected:
                        case started:
                            return false;
                        default:
                            return true;
                    }
                // Unlike the other listed sources, retry may move to 0, so isKeepAhead(5, 0) is
                // true, while a move from 5 to 1 or 6 is refused.
                case retry:
                    switch (to) {
                        case pending:
                        case started:
                            return false;
                        default:
                            return true;
                    }
                // started may move to connected, progress, retry or any finished code, but not
                // back to pending or 0; for example, isKeepAhead(6, 2) is true and isKeepAhead(6,
                // 1) is false.
                case started:
                    switch (to) {
                        case INVALID_STATUS:
                        case pending:
                            return false;
                        default:
                            return true;
                    }
                default:
                    return true;
            }
        }

        // Reached when the source is negative, or when it equals the target and is not 3 or 5. For
        // example, isKeepAhead(2, 2) is false, but isKeepAhead(3, 3) goes through case 3 and is
        // true.
        return false;
    }

    /**
     *
     * 判断任务状态是否为0或3
     *
     * @param task 下载任务
     * @return 判断结果
     */
    public static boolean isMoreLikelyCompleted(final com.liulishuo.filedownloader.BaseDownloadTask task) {
        return task.getStatus() == INVALID_STATUS
                || task.getStatus() == progress;
    }

    /**
     *
     * 判断是否是正数
     *
     * @param status 任务状态
     * @return 是否是正数
     */
    public static boolean isIng(final int status) {
        return status > 0;
    }

    /**
     *
     * 判断原状态到目标状态的变更
     *
     * @param from 源状态
     * @param to 目标状态
     * @return 判断结果
     */
    public static boolean isKeepFlow(final int from, final int to) {
        // 状态3和5即使与目标状态相同也要检测
        if ((from == progress || from == retry || from != to) && !isOver(from)) {
            // paused and error are accepted from any unfinished source before the table below is
            // read, so isKeepFlow(1, -2) is true even though the table lists only 6 for source 1.
            if (to == paused) {
                return true;
            } else if (to == error) {
                return true;
            } else {
                // For example, isKeepFlow(0, 10) and isKeepFlow(10, 11) are true, and
                // isKeepFlow(0, 1) is false.
                switch (from) {
                    case INVALID_STATUS:
                        switch (to) {
                            case toLaunchPool:
                                return true;
                            default:
                                break;
                        }
                        break;
                    case pending:
                        switch (to) {
                            case started:
                                return true;
                            default:
                                break;
                        }
                        break;
                    // connected and progress share one target list, and progress may repeat
                    // because the guard lets 3 through when it equals the target, so isKeepFlow(3,
                    // 3) is true.
                    case connected:
                    case progress:
                        switch (to) {
                            case completed:
                            case progress:
                            case retry:
                                return true;
                            default:
                                break;
                        }
                        break;
                    // retry and started share one target list, and 5 may move to 5 through the
                    // same guard; for example, isKeepFlow(6, 2) is true but isKeepFlow(6, 3) is
                    // false.
                    case retry:
                    case started:
                        switch (to) {
                            case connected:
                            case retry:
                                return true;
                            default:
                                break;
                        }
                        break;
                    case toLaunchPool:
                        switch (to) {
                            case toFileDownloadService:
                                return true;
                            default:
                                break;
                        }
                        break;
                    // From 11 the accepted next states are warn, completed and pending, so
                    // isKeepFlow(11, -3) and isKeepFlow(11, 1) are both true.
                    case toFileDownloadService:
                        switch (to) {
                            case warn:
                            case completed:
                            case pending:
                                return true;
                            default:
                                break;
                        }
                        break;
                    // A source with no case here, such as 4, gives false for every target except
                    // paused and error.
                    default:
                        break;
                }
            }
        }

        // Reached for a finished source, for an equal pair other than 3 or 5, and for a target the
        // source's case does not list.
        return false;
    }
}
