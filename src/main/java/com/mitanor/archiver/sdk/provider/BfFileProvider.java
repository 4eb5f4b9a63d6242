package com.mitanor.archiver.sdk.provider;

import androidx.core.content.FileProvider;

/**
 * 文件提供者
 */

public class BfFileProvider extends FileProvider {
}
