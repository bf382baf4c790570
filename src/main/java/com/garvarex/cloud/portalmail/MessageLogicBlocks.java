/*
 * Serializable holder for an ordered list of mail logic blocks, starting empty.
 */
package com.garvarex.cloud.portalmail;

import com.garvarex.tools.zSerialize;

import java.util.ArrayList;
import java.util.List;

public class MessageLogicBlocks extends zSerialize
{
    public List<MailLogicBlock> listLogicBlk = new ArrayList<MailLogicBlock>();
}
