package com.liulishuo.filedownloader.g;

/**
 *  任务状态判断工具类
 */
public class d {

    /**
     *
     * 判断状态值是否为负数
     *
     * @param status 任务状态
     * @return 状态值是否小于0.
     */
    public static boolean a(final int status) {
        // Negative statuses count as final: both transition checks below return false whenever the
        // source status is negative.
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
    public static boolean a(final int from, final int to) {
        // 状态3和5即使与目标状态相同也要检测
        if ((from == 3 || from == 5 || from != to) && !a(from)) {
            // Statuses 1 to 6 may never move to 10 or 11.
            if (from >= 1 && from <= 6 && to >= 10 && to <= 11) {
                return false;
            }
            // A source without its own case here (for example 4, 10 or 11) accepts every target.
            // For example, a(4, 0) is true.
            switch (from) {
                case 1:
                    switch (to) {
                        case 0:
                            return false;
                        default:
                            return true;
                    }
                case 2:
                    switch (to) {
                        case 0:
                        case 1:
                        case 6:
                            return false;
                        default:
                            return true;
                    }
                case 3:
                    switch (to) {
                        case 0:
                        case 1:
                        case 2:
                        case 6:
                            return false;
                        default:
                            return true;
                    }
                case 5:
                    switch (to) {
                        case 1:
                        case 6:
                            return false;
                        default:
                            return true;
                    }
                case 6:
                    switch (to) {
                        case 0:
                        case 1:
                            return false;
                        default:
                            return true;
                    }
                default:
                    return true;
            }
        }

        // Reached when the source is negative, or when it equals the target and is not 3 or 5. For
        // example, a(2, 2) is false, but a(3, 3) goes through case 3 and is true.
        return false;
    }

    /**
     *
     * 判断任务状态是否为0或3
     *
     * @param task 下载任务
     * @return 判断结果
     */
    public static boolean a(final com.liulishuo.filedownloader.BaseDownloadTask task) {
        return task.getStatus() == 0
                || task.getStatus() == 3;
    }

    /**
     *
     * 判断是否是正数
     *
     * @param id id值
     * @return 是否是正数
     */
    public static boolean b(final int id) {
        // Zero is rejected along with negatives.
        return id > 0;
    }

    /**
     *
     * 判断原状态到目标状态的变更
     *
     * @param from 源状态
     * @param to 目标状态
     * @return 判断结果
     */
    public static boolean b(final int from, final int to) {
        // 状态3和5即使与目标状态相同也要检测
        if ((from == 3 || from == 5 || from != to) && !a(from)) {
            // From any non-negative source, -2 and -1 are always accepted. -3 and -4 are accepted
            // only where a case lists them.
            if (to == -2) {
                return true;
            } else if (to == -1) {
                return true;
            } else {
                // For example, b(0, 10) and b(10, 11) are true, and b(0, 1) is false.
                switch (from) {
                    case 0:
                        switch (to) {
                            case 10:
                                return true;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (to) {
                            case 6:
                                return true;
                            default:
                                break;
                        }
                        break;
                    case 2:
                    case 3:
                        switch (to) {
                            case -3:
                            case 3:
                            case 5:
                                return true;
                            default:
                                break;
                        }
                        break;
                    case 5:
                    case 6:
                        switch (to) {
                            case 2:
                            case 5:
                                return true;
                            default:
                                break;
                        }
                        break;
                    case 10:
                        switch (to) {
                            case 11:
                                return true;
                            default:
                                break;
                        }
                        break;
                    case 11:
                        switch (to) {
                            case -4:
                            case -3:
                            case 1:
                                return true;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // Also reached when the source is negative, or when it equals the target and is not 3 or
        // 5.
        return false;
    }
}
