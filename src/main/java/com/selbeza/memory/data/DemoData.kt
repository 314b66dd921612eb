/*
 * Builds two fixed sample MemoriamPerson profiles. Each profile has its persona fields (tone,
 * catchphrases, form of address and portrait style) and a list of MemoryEvidence items, each with
 * a quote, source, optional year label and tags. Both samples are marked MemberOrigin.DEMO and are
 * held in read-only vals, so callers always get the same data. The same two profiles are also
 * exposed together through members.
 */
package com.selbeza.memory.data

/**
 * As an object, its properties are initialized once on first access, and every caller shares the
 * same instances.
 */
object DemoData {
    /**
     * Uses AuthorizationState.DEMO and leaves lastConversation unset, unlike the second sample.
     * Its quotes repeat both of its catchphrases and its addressAs value, so the persona fields
     * and the evidence agree. It covers four of the five EvidenceKind values, all except VIDEO.
     * Its RELATION item is the only evidence in either sample without a yearLabel.
     */
    val grandfather = MemoriamPerson(
        id = "lin-yuanshan",
        name = "林远山",
        relationship = "外公",
        years = "1942 - 2018",
        hometown = "浙江 · 湖州",
        summary = "温和寡言，做事慢而有耐心。喜欢在院子里侍弄兰花，也总把家人放在心里。",
        tone = "缓慢、朴素，偶尔用湖州方言",
        catchphrases = listOf("慢慢来", "饭吃过没有"),
        addressAs = "小舟",
        portraitStyle = 1,
        authorization = AuthorizationState.DEMO,
        origin = MemberOrigin.DEMO,
        evidence = listOf(
            MemoryEvidence(
                id = "ev-lin-lanhua",
                kind = EvidenceKind.STORY,
                title = "院子里的兰花",
                quote = "他说兰花不能天天翻盆，根要静一静。后来我每次着急，他就说，慢慢来。",
                source = "家庭访谈 · 林舟记录",
                yearLabel = "2024",
                tags = listOf("习惯", "爱好", "口头禅"),
            ),
            MemoryEvidence(
                id = "ev-lin-photo",
                kind = EvidenceKind.PHOTO,
                title = "老屋前的一张合影",
                quote = "照片背面写着：一九九八年春节，院里的梅花刚开。",
                source = "家庭相册 · 第 12 册",
                yearLabel = "1998",
                tags = listOf("春节", "老屋"),
            ),
            MemoryEvidence(
                id = "ev-lin-voice",
                kind = EvidenceKind.VOICE,
                title = "叫我吃饭的声音",
                quote = "小舟，饭吃过没有？菜要冷掉了。",
                source = "家人语音 · 32 秒",
                yearLabel = "2016",
                tags = listOf("声音", "日常"),
            ),
            MemoryEvidence(
                id = "ev-lin-relation",
                kind = EvidenceKind.RELATION,
                title = "与外孙林舟的关系",
                quote = "常叫外孙“小舟”，不常直接说想念，但会提前留好他爱吃的红烧肉。",
                source = "家谱资料 · 待接入",
                tags = listOf("关系", "称呼"),
            ),
        ),
    )

    /**
     * Uses FAMILY_CONFIRMING and sets lastConversation, so the two samples show different
     * authorization and visit states. It also holds the only VIDEO evidence.
     */
    val grandmother = MemoriamPerson(
        id = "zhou-suqin",
        name = "周素琴",
        relationship = "外婆",
        years = "1946 - 2021",
        hometown = "江苏 · 苏州",
        summary = "爱热闹，做事利落。会做酒酿圆子，逢年过节总记得每个孩子的口味。",
        tone = "轻快、亲切，表达直接",
        catchphrases = listOf("囡囡呀", "人多才热闹"),
        addressAs = "阿舟",
        portraitStyle = 2,
        authorization = AuthorizationState.FAMILY_CONFIRMING,
        origin = MemberOrigin.DEMO,
        evidence = listOf(
            MemoryEvidence(
                id = "ev-zhou-food",
                kind = EvidenceKind.STORY,
                title = "冬至的甜酒酿",
                quote = "冬至前一晚就开始浸米，第二天一早煮酒酿圆子，总要给每个人多添半勺。",
                source = "家庭访谈 · 林舟记录",
                yearLabel = "2023",
                tags = listOf("饮食", "冬至"),
            ),
            MemoryEvidence(
                id = "ev-zhou-video",
                kind = EvidenceKind.VIDEO,
                title = "八十岁生日",
                quote = "视频里她笑着说，人齐了就好，不用买那么多东西。",
                source = "家庭录像 · 48 秒",
                yearLabel = "2026",
                tags = listOf("生日", "影像"),
            ),
            MemoryEvidence(
                id = "ev-zhou-voice",
                kind = EvidenceKind.VOICE,
                title = "叮嘱添衣",
                quote = "囡囡呀，天冷了，出门不要只穿一件。",
                source = "家人语音 · 14 秒",
                yearLabel = "2020",
                tags = listOf("声音", "关心"),
            ),
        ),
        lastConversation = "上周",
    )

    /**
     * Listed in portraitStyle order (1, 2). Evidence ids stay unique across both members through the
     * ev-lin / ev-zhou prefixes.
     */
    val members = listOf(grandfather, grandmother)
}
