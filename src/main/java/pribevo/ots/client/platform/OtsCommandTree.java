package pribevo.ots.client.platform;

import java.util.function.Function;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

/**
 * A client command built for any source type; the loader supplies how its source becomes an
 * {@link OtsCommandSource}.
 */
public interface OtsCommandTree {

    <S> LiteralArgumentBuilder<S> build(Function<S, OtsCommandSource> sources);
}
